// Stand-in for the file system common library: REST data type LoadFileOperationResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

public interface LoadFileOperationResultDTO {
}
