/*
 * Carries a repository URL and a baseline set item id from a request, checks that both are given,
 * and turns them into a baseline set handle in the repository found for that URL.
 * getBaselineSetHandle reads both fields, so it relies on validate having passed first.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;

public final class ParmsBaselineSet implements IParameterWrapper {
	public String repositoryUrl;
	public String baselineSetItemId;
	
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl"); //$NON-NLS-N$
		ParmValidation.requiredValue(baselineSetItemId, requestName, parameterName, "baselineSetItemId"); //$NON-NLS-N$
	}
	
	public IBaselineSetHandle getBaselineSetHandle() throws TeamRepositoryException {
		ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
		
		// Builds a handle from the parsed UUID with no state attached, since the third argument is
		// null. UUID.valueOf parses baselineSetItemId, so the id must be in UUID string form.
		IBaselineSetHandle handle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(baselineSetItemId), null);
		return handle;
	}
}
