/*
 * Names one component within a workspace and turns its item id into a component handle. It can be
 * filled in field by field, or built from a workspace connection and a component handle. In the
 * second case the id is stored as the UUID string that getComponentHandle later parses back.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

public final class ParmsWorkspaceComponent implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public String componentItemId;

	/**
	 * Leaves both fields null, so workspace and componentItemId must be assigned before validate
	 * or getComponentHandle is used.
	 */
	@SuppressWarnings("unused")
	public ParmsWorkspaceComponent() {}

	public ParmsWorkspaceComponent(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle) {
		this.workspace = new ParmsWorkspace(workspaceConnection);
		this.componentItemId = componentHandle.getItemId().getUuidValue();
	}
	
    public void validate(String requestName, Object... parameterName) {
    	ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
    }
    
	/**
	 * Looks up the team repository by workspace.repositoryUrl, then creates a handle from the
	 * parsed componentItemId, passing null as the state argument.
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
	}
}
