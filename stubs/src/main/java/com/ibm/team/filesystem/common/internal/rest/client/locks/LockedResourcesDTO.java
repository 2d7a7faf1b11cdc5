// Stand-in for the file system common library: REST data type LockedResourcesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

public interface LockedResourcesDTO {
}
