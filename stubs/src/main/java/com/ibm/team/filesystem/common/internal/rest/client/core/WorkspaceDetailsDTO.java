// Stand-in for the file system common library: REST data type WorkspaceDetailsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import com.ibm.team.filesystem.common.internal.rest.client.locks.ContributorNameDTO;
import com.ibm.team.repository.common.IAuditableHandle;
import java.util.List;

public interface WorkspaceDetailsDTO {
	List<WorkspaceComponentDTO> getComponents();
	List<ComponentHierarchyDTO> getComponentHierarchies();
	boolean isUseDefaultSandboxSubfolder();
	void setUseDefaultSandboxSubfolder(boolean value);
	List<WorkspaceFlowEntryDTO> getFlowEntries();
	String getRepositoryId();
	void setRepositoryId(String value);
	String getExclusiveFileLockPatterns();
	void setExclusiveFileLockPatterns(String value);
	ContributorNameDTO getLockedBy();
	void setLockedBy(ContributorNameDTO value);
	String getDescription();
	void setDescription(String value);
	String getItemId();
	void setItemId(String value);
	String getName();
	void setName(String value);
	IAuditableHandle getOwner();
	void setOwner(IAuditableHandle value);
	ReadScopeDTO getReadScope();
	void setReadScope(ReadScopeDTO value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getSandboxSubfolder();
	void setSandboxSubfolder(String value);
	boolean isStream();
	void setStream(boolean value);
}
