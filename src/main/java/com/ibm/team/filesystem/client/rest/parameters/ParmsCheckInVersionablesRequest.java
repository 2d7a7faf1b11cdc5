/*
 * Describes checking in specific versionables of one component in a workspace, either into an
 * existing change set given by item id or into a new one described by a comment. validate also
 * requires a versionablesToCheckIn array. Both handle getters use workspace.repositoryUrl to find
 * the repository, so they expect a validated workspace.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

public class ParmsCheckInVersionablesRequest implements IValidatingParameterWrapper {

	public ParmsWorkspace workspace;
	public String componentItemId;
	public String changeSetItemId;
	public String newChangeSetComment;
	public String[] versionablesToCheckIn;

	@Override
	public void validate(String reqName, Object... pname) {
		ParmValidation.requiredValue(workspace, reqName, pname, "workspace"); //$NON-NLS-N$
		workspace.validate(reqName, pname, "workspace");
		// The id is tested by its raw length and the comment by its trimmed length. Id "x" with
		// comment "  " passes, while id "x" with comment "fix" throws.
		if (changeSetItemId != null && changeSetItemId.length() > 0 && newChangeSetComment != null && newChangeSetComment.trim().length() > 0) {
			throw new IllegalArgumentException("Either changeSetItemId or newChangeSetComment should be supplied.  Not both.");//$NON-NLS-1$
		}
		ParmValidation.requiredValue(componentItemId, reqName, pname, "componentItemId"); //$NON-NLS-N$
		ParmValidation.requiredArray(versionablesToCheckIn, reqName, pname, "versionablesToCheckIn");
	}

	public IChangeSetHandle getChangeSetHandle() throws TeamRepositoryException {
		// Blank ids, including all-space ones that validate lets through, give null, meaning no
		// existing change set.
		if (changeSetItemId == null || changeSetItemId.trim().length() <= 0) return null;
		
		ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);

		IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(changeSetItemId), null);
		return changeSetHandle;
	}
	
	public IComponentHandle getComponentHandle() throws TeamRepositoryException {

		// Only a null id gives null; an empty string goes on to UUID.valueOf.
		if (componentItemId == null){
			return null;
		}
		ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);

		IComponentHandle newHandle =(IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
		return newHandle; 
	}		
}
