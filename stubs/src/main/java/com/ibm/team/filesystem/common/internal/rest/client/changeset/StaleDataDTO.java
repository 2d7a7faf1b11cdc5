// Stand-in for the file system common library: REST data type StaleDataDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface StaleDataDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	String getSourceRepositoryId();
	void setSourceRepositoryId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getSourceRepositoryURL();
	void setSourceRepositoryURL(String value);
	String getSourceWorkspaceItemId();
	void setSourceWorkspaceItemId(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
