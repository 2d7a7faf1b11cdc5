// Stand-in for the file system common library: REST data type ComponentDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ComponentDTO {
	String getItemId();
	void setItemId(String value);
	String getName();
	void setName(String value);
}
