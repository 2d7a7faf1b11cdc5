// Stand-in for the file system common library: REST data type TeamRepositoriesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface TeamRepositoriesDTO {
}
