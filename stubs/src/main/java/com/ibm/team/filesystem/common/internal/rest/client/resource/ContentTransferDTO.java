// Stand-in for the file system common library: REST data type ContentTransferDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface ContentTransferDTO {
}
