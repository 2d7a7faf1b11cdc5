// Stand-in for the file system common library: REST data type AssociateChangeRequestInfoDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface AssociateChangeRequestInfoDTO {
}
