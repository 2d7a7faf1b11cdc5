// Stand-in for the file system common library: REST data type ProblemChangeSetsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import java.util.List;

public interface ProblemChangeSetsDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	List<String> getChangeSetItemIds();
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
