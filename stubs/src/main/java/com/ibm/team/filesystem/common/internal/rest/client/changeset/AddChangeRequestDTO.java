// Stand-in for the file system common library: REST data type AddChangeRequestDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface AddChangeRequestDTO {
}
