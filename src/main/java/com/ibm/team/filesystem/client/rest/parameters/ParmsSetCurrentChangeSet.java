package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

/**
 * Parameters for a request to set the current change set on a workspace
 */
public final class ParmsSetCurrentChangeSet implements IValidatingParameterWrapper {
	
	/**
	 * The workspace to set the change set on
	 */
	public ParmsWorkspace workspace;
	
	/**
	 * Item id of the change set to set as the current change set on the workspace
	 */
	public String changeSetItemId;
	
	@Override
	public void validate(String type, Object... path){
		// Presence check comes first because the next line calls into workspace.
		ParmValidation.requiredValue(workspace, type, path, "workspace"); //$NON-NLS-1$
		workspace.validate(type, path, "workspace"); //$NON-NLS-1$
		
		// Only presence is checked; a malformed id is not caught here but when UUID.valueOf parses
		// it in getChangeSetHandle.
		ParmValidation.requiredValue(changeSetItemId, type, path, "changeSetItemId"); //$NON-NLS-1$
	}
	
	/**
	 * Relies on validate having run: workspace and changeSetItemId must be non-null, and the id
	 * must parse as a UUID.
	 */
	public IChangeSetHandle getChangeSetHandle() throws TeamRepositoryException{
		ITeamRepository  repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
		return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(changeSetItemId), null);
	}
	
}
