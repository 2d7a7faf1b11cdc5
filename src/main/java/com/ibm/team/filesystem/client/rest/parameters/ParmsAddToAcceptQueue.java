/*
 * Parameters that identify a workspace, a component item id and an array of change set ids.
 * validate requires workspace, componentItemId and ids, and validates the workspace under its own
 * path. Both getters resolve the repository from workspace.repositoryUrl and build handles from
 * the ids, so they rely on the fields that validate requires.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public class ParmsAddToAcceptQueue implements IValidatingParameterWrapper
{
    public ParmsWorkspace workspace;

    public String componentItemId;

    public String[] ids;

    public String afterId;

    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace"); //$NON-NLS-1$
        workspace.validate(requestName, path, "workspace");//$NON-NLS-1$
        ParmValidation.requiredValue(componentItemId, requestName, path, "componentItemId");//$NON-NLS-1$
        ParmValidation.requiredArray(ids, requestName, path, "ids");//$NON-NLS-1$
    }

    /**
     * Builds a handle for componentItemId against the repository found for the workspace's URL.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException
    {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, componentItemId);
        return componentHandle;
    }

    /**
     * Creates one change set handle per id in the same order, so an ids array of length 3 yields a
     * handle array of length 3. The repository is looked up again on each call.
     */
    public IChangeSetHandle[] getChangeSetHandles() throws TeamRepositoryException
    {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IChangeSetHandle[] result = new IChangeSetHandle[ids.length];
        for (int i = 0; i < ids.length; i++){
            result[i] = CommonUtil.createChangeSetHandle(repo, ids[i]);
        }
        return result;
    }

}
