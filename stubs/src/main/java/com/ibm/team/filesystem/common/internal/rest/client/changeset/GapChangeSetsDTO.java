// Stand-in for the file system common library: REST data type GapChangeSetsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import java.util.List;

public interface GapChangeSetsDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	List<String> getChangeSetItemIds();
	boolean isHandlingSuspended();
	void setHandlingSuspended(boolean value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
