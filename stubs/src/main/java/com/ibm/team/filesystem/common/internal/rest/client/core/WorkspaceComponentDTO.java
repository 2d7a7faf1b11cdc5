// Stand-in for the file system common library: REST data type WorkspaceComponentDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import com.ibm.team.filesystem.common.internal.rest.client.locks.ContributorNameDTO;
import com.ibm.team.repository.common.IAuditableHandle;
import java.util.List;

public interface WorkspaceComponentDTO {
	String getItemId();
	void setItemId(String value);
	List<String> getActiveChangeSetIds();
	BaselineDTO getBaseline();
	void setBaseline(BaselineDTO value);
	boolean isAtBaseline();
	void setAtBaseline(boolean value);
	IAuditableHandle getOwner();
	void setOwner(IAuditableHandle value);
	ReadScopeDTO getReadScope();
	void setReadScope(ReadScopeDTO value);
	ContributorNameDTO getLockedBy();
	void setLockedBy(ContributorNameDTO value);
	String getCurrentChangeSetId();
	void setCurrentChangeSetId(String value);
	String getName();
	void setName(String value);
	String getRootFolder();
	void setRootFolder(String value);
}
