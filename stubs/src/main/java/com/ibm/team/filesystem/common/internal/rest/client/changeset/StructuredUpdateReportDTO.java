// Stand-in for the file system common library: REST data type StructuredUpdateReportDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import java.util.List;

public interface StructuredUpdateReportDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	List<StructuredComponentUpdateReportDTO> getComponents();
	boolean isHasConflicts();
	void setHasConflicts(boolean value);
	String getRepositoryUrl();
	void setRepositoryUrl(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
	String getWorkspaceName();
	void setWorkspaceName(String value);
}
