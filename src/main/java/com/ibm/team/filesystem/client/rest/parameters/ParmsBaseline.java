/*
 * Identifies a baseline by repository URL and item id, both required by validate, and turns them
 * into client objects. The public getBaselineHandle resolves the repository through CommonUtil and
 * delegates to the private overload, which builds the handle from the id parsed with UUID.valueOf.
 * getBaselineConnection resolves the repository once and passes it to both the private overload
 * and SCMPlatform's workspace manager to open a connection for the baseline.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;

import org.eclipse.core.runtime.IProgressMonitor;

public final class ParmsBaseline implements IValidatingParameterWrapper
{
    public String repositoryUrl;
    public String baselineItemId;

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl"); //$NON-NLS-1$
        ParmValidation.requiredValue(baselineItemId, requestName, parameterName, "baselineItemId"); //$NON-NLS-1$
    }

    public IBaselineHandle getBaselineHandle() throws TeamRepositoryException
    {
        return getBaselineHandle(CommonUtil.getTeamRepository(repositoryUrl));
    }

    private IBaselineHandle getBaselineHandle(ITeamRepository repo)
    {
        // The id string is parsed into a UUID on each call, so baselineItemId must be set before
        // any getter runs.
        return (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(baselineItemId), null);
    }

    public IBaselineConnection getBaselineConnection(IProgressMonitor progress)
        throws TeamRepositoryException
    {
        // The same repository instance serves both the handle and the workspace manager, so the
        // connection and handle are tied to one repository.
        ITeamRepository repo = CommonUtil.getTeamRepository(repositoryUrl);
        return SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(getBaselineHandle(repo),
            progress);
    }
}
