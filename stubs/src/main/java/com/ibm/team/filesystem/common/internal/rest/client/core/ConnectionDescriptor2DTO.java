// Stand-in for the file system common library: REST data type ConnectionDescriptor2DTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConnectionDescriptor2DTO {
	boolean isIsWorkspaceContext();
	void setIsWorkspaceContext(boolean value);
	String getContextItemId();
	void setContextItemId(String value);
	String getRepositoryId();
	void setRepositoryId(String value);
}
