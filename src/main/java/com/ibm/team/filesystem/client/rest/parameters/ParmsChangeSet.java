/*
 * Identifies one change set by repository URL and item id, checks that both are present, and
 * builds a change set handle in the repository found for that URL.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

public final class ParmsChangeSet implements IParameterWrapper {
	public String repositoryUrl;
	public String changeSetItemId;
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl"); //$NON-NLS-N$
		ParmValidation.requiredValue(changeSetItemId, requestName, parameterName, "changeSetItemId"); //$NON-NLS-N$
	}
	
	public IChangeSetHandle getChangeSetHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
		
		// The item id is parsed as a UUID and the handle is created without state.
		// getChangeSetHandle therefore relies on validate having confirmed both fields.
		IChangeSetHandle handle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(changeSetItemId), null);
		return handle;
	}
}
