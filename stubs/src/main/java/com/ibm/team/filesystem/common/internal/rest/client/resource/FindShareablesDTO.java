// Stand-in for the file system common library: REST data type FindShareablesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface FindShareablesDTO {
}
