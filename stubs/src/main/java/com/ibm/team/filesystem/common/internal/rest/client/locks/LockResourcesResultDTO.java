// Stand-in for the file system common library: REST data type LockResourcesResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

public interface LockResourcesResultDTO {
}
