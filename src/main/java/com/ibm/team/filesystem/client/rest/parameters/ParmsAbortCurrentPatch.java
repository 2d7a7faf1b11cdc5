/*
 * Request parameters that name a workspace, some component item ids and an optional abort action.
 * They also carry optional out-of-sync instructions, pending-change, sandbox-update and update
 * dilemma handlers, and a pre-operation refresh. validate checks the required workspace and id
 * array, limits action to three known words, and runs each optional nested validate only when that
 * object is present. getComponentHandles then turns the ids into component handles on the
 * repository named by workspace.repositoryUrl, so it depends on workspace being set.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class ParmsAbortCurrentPatch implements IValidatingParameterWrapper
{
    public ParmsWorkspace workspace;
    /**
     * getComponentHandles turns these ids into handles; when the array is null, it returns an
     * empty list instead.
     */
    public String[] componentItemIds;

    /**
     * Either null or one of discard_all, discard_current or make_pending; any other value makes
     * validate throw IllegalArgumentException.
     */
    public String action;

    public ParmsOutOfSyncInstructions outOfSyncInstructions;

    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    
    public ParmsPreOperationRefresh preoperationRefresh;

    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace"); //$NON-NLS-1$
        // The nested workspace is validated with "workspace" appended to the path, so its messages
        // name where it sits in the request.
        workspace.validate(requestName, path, "workspace");//$NON-NLS-1$
        ParmValidation.requiredArray(componentItemIds, requestName, path, "componentItemIds");//$NON-NLS-1$
        // A null action skips this check. For example, "discard" throws here while "make_pending"
        // passes.
        if (action != null && !action.equals("discard_all") && !action.equals("discard_current") && !action.equals("make_pending")) { //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind("Unknown abort action: {0}", action)); //$NON-NLS-1$
        }
        if(outOfSyncInstructions != null)
        {
            outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions"); //$NON-NLS-1$
        }
        if (pendingChangesDilemmaHandler != null)
        {
            pendingChangesDilemmaHandler.validate(requestName, path, "pendingChangesDilemmaHandler"); //$NON-NLS-1$
        }
        if (sandboxUpdateDilemmaHandler != null)
        {
            sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
        }
        if (updateDilemmaHandler != null)
        {
            updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler"); //$NON-NLS-1$
        }
        if (preoperationRefresh != null)
        {
            preoperationRefresh.validate(requestName, path, "preoperationRefresh"); //$NON-NLS-1$
        }
    }

    /**
     * Looks up the repository only when there are ids, then builds one handle per id in array
     * order, so three ids give a list of three handles. A null array returns
     * Collections.emptyList(), which is immutable, so callers must not add to the result.
     */
    public List<IComponentHandle> getComponentHandles() throws TeamRepositoryException
    {
        List<IComponentHandle> componentsToExclude;
        if (componentItemIds != null) {
            ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
            componentsToExclude = new ArrayList<IComponentHandle>(componentItemIds.length);
            // for every itemId in the incoming excludes, turn it into a handle and store it for later processing.
            for (String componentItemId : componentItemIds){
                IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, componentItemId);
                componentsToExclude.add(componentHandle);
            }
        } else {
            componentsToExclude = Collections.emptyList();
        }
        return componentsToExclude;
    }

}
