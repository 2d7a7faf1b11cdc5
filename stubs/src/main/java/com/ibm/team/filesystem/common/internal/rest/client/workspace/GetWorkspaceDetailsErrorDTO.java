// Stand-in for the file system common library: REST data type GetWorkspaceDetailsErrorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

public interface GetWorkspaceDetailsErrorDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	String getRepositoryUrl();
	void setRepositoryUrl(String value);
	String getWorkspaceId();
	void setWorkspaceId(String value);
	String getMessage();
	void setMessage(String value);
}
