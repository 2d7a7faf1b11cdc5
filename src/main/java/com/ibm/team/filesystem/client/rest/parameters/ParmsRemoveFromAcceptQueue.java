/*
 * Names the accept-port IDs to remove from one component's accept queue in a workspace. validate
 * requires all three values and validates the workspace, after which getComponentHandle resolves
 * the component ID against the workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Parameter wrapper for removing AcceptPorts from a component's accept queue
 */
public class ParmsRemoveFromAcceptQueue implements IValidatingParameterWrapper {
	/**
	 * Its repositoryUrl selects the repository used by getComponentHandle.
	 */
	public ParmsWorkspace workspace;

	/** Component to remove AcceptPort from */
	public String componentItemId;

	/** IDs of AcceptPorts to remove */
	public String[] ids;
	
	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredValue(this.workspace, operation, parameterNames, "workspace"); 
		this.workspace.validate(operation, parameterNames, "workspace"); 

		ParmValidation.requiredValue(this.componentItemId, operation, parameterNames, "componentItemId");
		// The array is checked under the name portIds rather than ids, so that is the name that
		// reaches error reporting.
		ParmValidation.requiredArray(ids, operation, parameterNames, "portIds");
	}

	/**
	 * Dereferences workspace, so call this only after validate has confirmed that workspace is
	 * present.
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
		IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, this.componentItemId);
		return componentHandle;
	}
}
