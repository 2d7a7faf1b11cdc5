// Stand-in for the file system common library: REST data type RemoveChangeRequestDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface RemoveChangeRequestDTO {
}
