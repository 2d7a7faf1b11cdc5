// Stand-in for the file system common library: REST data type ShareDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ShareDTO {
	String getComponentName();
	void setComponentName(String value);
	String getRootVersionableItemType();
	void setRootVersionableItemType(String value);
	String getSandboxPath();
	void setSandboxPath(String value);
	PathDTO getPath();
	void setPath(PathDTO value);
	boolean isIsWorkspaceContext();
	void setIsWorkspaceContext(boolean value);
	String getContextName();
	void setContextName(String value);
	String getRepositoryId();
	void setRepositoryId(String value);
	boolean isIsLoadedWithAnotherName();
	void setIsLoadedWithAnotherName(boolean value);
	String getComponentItemId();
	void setComponentItemId(String value);
	String getContextItemId();
	void setContextItemId(String value);
	String getRootVersionableItemId();
	void setRootVersionableItemId(String value);
}
