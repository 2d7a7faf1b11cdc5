// Stand-in for the file system common library: REST data type MetadataValidationResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.corruption;

public interface MetadataValidationResultDTO {
}
