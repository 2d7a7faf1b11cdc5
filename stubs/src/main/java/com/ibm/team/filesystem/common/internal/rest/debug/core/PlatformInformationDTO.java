// Stand-in for the file system common library: REST data type PlatformInformationDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

public interface PlatformInformationDTO {
}
