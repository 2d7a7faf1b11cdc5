// Stand-in for the file system common library: REST data type WorkspaceComponentOperationsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDTO;
import java.util.List;

public interface WorkspaceComponentOperationsDTO {
	WorkspaceDTO getSourceWorkspace();
	void setSourceWorkspace(WorkspaceDTO value);
	WorkspaceDTO getTargetWorkspace();
	void setTargetWorkspace(WorkspaceDTO value);
	List<ComponentDTO> getAddedComponents();
	List<ComponentDTO> getRemovedComponents();
	List<ComponentDTO> getReplacedComponents();
}
