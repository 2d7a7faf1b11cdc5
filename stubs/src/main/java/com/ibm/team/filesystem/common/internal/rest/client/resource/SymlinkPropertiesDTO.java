// Stand-in for the file system common library: REST data type SymlinkPropertiesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface SymlinkPropertiesDTO {
	String getType();
	void setType(String value);
}
