package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Parameter wrapper for reordering AcceptPorts in a component's accept queue
 */
public class ParmsReorderAcceptQueue implements IValidatingParameterWrapper {
	/**
	 * Workspace whose repositoryUrl locates the repository for getComponentHandle.
	 */
	public ParmsWorkspace workspace;

	/** Component in which to reorder AcceptPorts */
	public String componentItemId;

	/** IDs of AcceptPorts to reorder */
	public String[] ids;

	/** Reorder IDs to be placed after this ID */
	public String afterId;
	
	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredValue(this.workspace, operation, parameterNames, "workspace"); 
		this.workspace.validate(operation, parameterNames, "workspace"); 

		ParmValidation.requiredValue(this.componentItemId, operation, parameterNames, "componentItemId");
		// afterId is optional and is not validated.
		ParmValidation.requiredArray(ids, operation, parameterNames, "ids");
	}

	/**
	 * Call only after validate, since workspace and componentItemId are dereferenced.
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
		IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, this.componentItemId);
		return componentHandle;
	}
}
