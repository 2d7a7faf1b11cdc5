// Stand-in for the file system common library: REST data type WorkspaceDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface WorkspaceDTO {
	String getItemId();
	void setItemId(String value);
	String getName();
	void setName(String value);
	String getRepositoryId();
	void setRepositoryId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	boolean isStream();
	void setStream(boolean value);
}
