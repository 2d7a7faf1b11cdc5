/*
 * Describes renaming several versionables in one component of a workspace, pairing each
 * ParmsVersionable with a new name by position and carrying a change set comment. validate checks
 * the workspace, the component ID and both arrays, requires equal lengths, then validates each
 * versionable and requires each name. getVersionableHandles and getComponentHandle build
 * repository handles from these values and rely on validate having passed.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ParmsRenameVersionableRequest implements IParameterWrapper {
	
	public ParmsWorkspace workspace;
	public String componentItemId;
	public ParmsVersionable[] versionablesToRename;
	public String[] newNames;
	public String changeSetComment;
 
	public void validate(String operation, Object... parameterName) {
		ParmValidation.requiredValue(workspace, operation, parameterName, "workspace"); 
		workspace.validate(operation, parameterName, "workspace"); 

		ParmValidation.requiredValue(componentItemId, operation, parameterName, "componentItemId"); 
		
		// Validate the parameter arrays
		ParmValidation.requiredValue(versionablesToRename, operation, parameterName, "versionablesToRename"); 
		ParmValidation.requiredValue(newNames, operation, parameterName, "newNames"); 
		
		// Guards the loop below: with 2 versionables and 3 names, the request fails here with an
		// IllegalArgumentException rather than partway through the loop.
		if (versionablesToRename.length != newNames.length)
			throw new IllegalArgumentException(NLS.bind("The {0} and {1} must be in 1-1 correspondence for {2} request",
					ParmValidation.getParameterName(parameterName, "versionablesToRename"), 
					ParmValidation.getParameterName(parameterName, "newNames"),		//$NON-NLS-1$    //$NON-NLS-2$
					operation
					));
		
		// Validate the parameter array elements
		for (int i=0; i<versionablesToRename.length; i++) {
			// Each versionable validates itself and receives its index, so its position reaches
			// error reporting.
			versionablesToRename[i].validate(operation, parameterName, "versionablesToRename", i);
			ParmValidation.requiredValue(newNames[i], operation, parameterName, "newNames", i);
		}
	}
	
	public IVersionableHandle[] getVersionableHandles() throws TeamRepositoryException {
		// Delegates to each ParmsVersionable and keeps the order, so handles[i] still pairs with
		// newNames[i].
		IVersionableHandle[] handles = new IVersionableHandle[versionablesToRename.length];
		for (int i = 0; i < versionablesToRename.length; i++) {
			handles[i] = versionablesToRename[i].getVersionableHandle();
		}
		return handles;
	}

	/**
	 * Convenience method to generate an IComponentHandle for the request
	 * parameter componentItemId
	 * 
	 * @return IComponentHandle
	 * @throws TeamRepositoryException
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		// Dereferences workspace for its repositoryUrl, which validate ensures is present.
		ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(this.componentItemId),
				null);
	}
}
