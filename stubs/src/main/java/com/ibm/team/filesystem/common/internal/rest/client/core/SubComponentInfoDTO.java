// Stand-in for the file system common library: REST data type SubComponentInfoDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface SubComponentInfoDTO {
}
