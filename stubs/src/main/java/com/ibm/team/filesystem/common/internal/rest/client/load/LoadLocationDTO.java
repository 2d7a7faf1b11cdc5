// Stand-in for the file system common library: REST data type LoadLocationDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

public interface LoadLocationDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	boolean isIsWorkspaceContext();
	void setIsWorkspaceContext(boolean value);
	String getVersionableItemType();
	void setVersionableItemType(String value);
	String getComponentItemId();
	void setComponentItemId(String value);
	String getContextItemId();
	void setContextItemId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getVersionableItemId();
	void setVersionableItemId(String value);
}
