// Stand-in for the file system common library: REST data type WorkspaceFlowEntryDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface WorkspaceFlowEntryDTO {
	boolean isIncomingFlow();
	void setIncomingFlow(boolean value);
	boolean isOutgoingFlow();
	void setOutgoingFlow(boolean value);
	String getRepositoryId();
	void setRepositoryId(String value);
	boolean isCurrentIncomingFlow();
	void setCurrentIncomingFlow(boolean value);
	boolean isCurrentOutgoingFlow();
	void setCurrentOutgoingFlow(boolean value);
	boolean isDefaultIncomingFlow();
	void setDefaultIncomingFlow(boolean value);
	boolean isDefaultOutgoingFlow();
	void setDefaultOutgoingFlow(boolean value);
	List<String> getScopedComponentItemIds();
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
