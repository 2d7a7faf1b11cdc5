// Stand-in for the file system common library: REST data type CreateResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface CreateResultDTO {
}
