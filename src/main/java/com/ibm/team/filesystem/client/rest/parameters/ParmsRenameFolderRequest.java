/*
 * Describes renaming several folders in one component of a workspace, pairing folder item IDs with
 * new names by position and carrying a change set comment. validate checks the workspace, the
 * component ID and both arrays, insists that the arrays have equal lengths, then requires every
 * entry. The two getters turn the string IDs into item handles in the repository named by the
 * workspace's repositoryUrl, so they rely on validate having passed.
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
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;

public final class ParmsRenameFolderRequest implements IParameterWrapper {
	
	public ParmsWorkspace workspace;
	public String componentItemId;
	/**
	 * renameFolderItemIds[i] is renamed to newNames[i].
	 */
	public String[] renameFolderItemIds;
	public String[] newNames;
	public String changeSetComment;
 
	public void validate(String operation, Object... parameterName) {
		ParmValidation.requiredValue(workspace, operation, parameterName, "workspace"); 
		workspace.validate(operation, parameterName, "workspace"); 

		ParmValidation.requiredValue(componentItemId, operation, parameterName, "componentItemId"); 
		
		// Validate the parameter arrays
		ParmValidation.requiredValue(renameFolderItemIds, operation, parameterName, "renameFolderItemIds"); 
		ParmValidation.requiredValue(newNames, operation, parameterName, "newNames"); 
		
		// Checked before the loop so that indexing newNames[i] stays in bounds; for example, 3 IDs
		// with 2 names throws IllegalArgumentException naming both parameters and the operation.
		if (renameFolderItemIds.length != newNames.length)
			throw new IllegalArgumentException(NLS.bind("The {0} and {1} must be in 1-1 correspondence for {2} request",
					ParmValidation.getParameterName(parameterName, "renameFolderItemIds"), 
					ParmValidation.getParameterName(parameterName, "newNames"),		//$NON-NLS-1$    //$NON-NLS-2$
					operation
					));

		// Validate the parameter array elements
		for (int i=0; i<renameFolderItemIds.length; i++) {
			// Entries are reported as toRenameFolderItemIds, not renameFolderItemIds.
			ParmValidation.requiredValue(renameFolderItemIds[i], operation, parameterName, "toRenameFolderItemIds", i);
			ParmValidation.requiredValue(newNames[i], operation, parameterName, "newNames", i);
		}
	}

	public IFolderHandle[] getRenameFolderHandles() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
		// The result keeps the order of renameFolderItemIds, so handle i still pairs with
		// newNames[i]; each ID is parsed with UUID.valueOf.
		IFolderHandle[] folderHandles = new IFolderHandle[renameFolderItemIds.length];
		for (int i = 0; i < renameFolderItemIds.length; i++) {
			folderHandles[i] = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(renameFolderItemIds[i]),
					null);
		}
		return folderHandles;
	}

	/**
	 * Convenience method to generate an IComponentHandle for the request
	 * parameter componentItemId
	 * 
	 * @return IComponentHandle
	 * @throws TeamRepositoryException
	 */
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {
		// validate only checks that componentItemId is present; it is parsed into a UUID here.
		ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
		return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(this.componentItemId),
				null);
	}
}
