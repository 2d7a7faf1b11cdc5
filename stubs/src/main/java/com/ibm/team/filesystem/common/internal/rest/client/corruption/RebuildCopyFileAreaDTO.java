// Stand-in for the file system common library: REST data type RebuildCopyFileAreaDTO.
package com.ibm.team.filesystem.common.internal.rest.client.corruption;

public interface RebuildCopyFileAreaDTO {
}
