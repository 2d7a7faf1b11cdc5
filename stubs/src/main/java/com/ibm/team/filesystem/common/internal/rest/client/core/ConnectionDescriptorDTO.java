// Stand-in for the file system common library: REST data type ConnectionDescriptorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConnectionDescriptorDTO {
	boolean isIsWorkspaceContext();
	void setIsWorkspaceContext(boolean value);
	String getRepositoryId();
	void setRepositoryId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getContextItemId();
	void setContextItemId(String value);
}
