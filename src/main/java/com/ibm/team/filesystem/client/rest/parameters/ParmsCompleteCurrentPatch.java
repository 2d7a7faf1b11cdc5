package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Contains parameters for operation to close a Current patch or to close a current version
 */
public class ParmsCompleteCurrentPatch implements IValidatingParameterWrapper
{
    /**
     * The workspace for which to close the port
     */
    public ParmsWorkspace workspace;
    
    /**
     * The current patch component item id
     */
    public String componentItemId;
    
    /**
     * Whether to create links when the completion completes 
     */
    public boolean createLink;
    
    /**
     * Instructions for what to do if workspace is out of date with respect to revisions
     */
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;
    public ParmsCompleteCurrentPortDilemmaHandler completeCurrentPortDilemmaHandler;
    
    /**
     * Only workspace and componentItemId are required. The handler and instruction fields may all
     * be null.
     */
    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");
        workspace.validate(requestName, path, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, path, "componentItemId");
    }
    
    /**
     * createLink is carried in bit 0 (value 1). No other bit is set here, so the result is either
     * 0 or 1.
     */
    public int getFlags()
    {
        int flags = 0;
        if (createLink)
        {
            flags |= 1;
        }
        return flags;
    }
    
    /**
     * The repository comes from workspace.repositoryUrl, so workspace must be set.
     * TeamRepositoryException from the lookup or the handle creation propagates to the caller.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException
    {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle compHandle = CommonUtil.createComponentHandle(repo, componentItemId);
        return compHandle;
    }
}
