/*
 * Collects the parameters for a request on one component of a workspace, with an optional patch
 * action and optional dilemma handlers. validate checks the required fields and delegates to each
 * nested handler that is present. getComponentHandle needs the workspace that validate requires,
 * and getFlags needs a non-null action.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

import org.eclipse.osgi.util.NLS;

public class ParmsProcessAcceptQueue implements IValidatingParameterWrapper
{
	
	public ParmsWorkspace workspace;
	
	public String componentItemId;

	public String action;
	
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	
	public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
	
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	
	public ParmsUpdateDilemmaHandler updateDilemmaHandler;
	
	public ParmsPreOperationRefresh preoperationRefresh;

	public String externalAutoResolveTool;

	public ParmsExternalTool externalTool;

	@Override
	public void validate(String requestName, Object... path) 
	{
		ParmValidation.requiredValue(workspace, requestName, path, "workspace");
		workspace.validate(requestName, path, "workspace");
		ParmValidation.requiredValue(componentItemId, requestName, path, "componentItemId");
		// A null action passes, and any other value must be one of these three names, which are
		// the same three that getFlags maps.
		if (action != null &&
			!action.equals("create_current_patch") &&
			!action.equals("initiate_auto_patch") && 
			!action.equals("create_current_patch_with_auto")) 
		{
			throw new IllegalArgumentException(NLS.bind("Unknown process pending ports action: {0}", action));
		}			
		// Each nested handler is optional and, when present, validates itself with its field name
		// appended to the path.
		if (outOfSyncInstructions != null)
		{
			outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions");
		}
		if (pendingChangesDilemmaHandler != null)
		{
			pendingChangesDilemmaHandler.validate(requestName, path, "pendingChangesDilemmaHandler");
		}
		if (sandboxUpdateDilemmaHandler != null)
		{
			sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler");
		}
		if (updateDilemmaHandler != null)
		{
			updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler");
		}
		if (preoperationRefresh != null)
		{
	        preoperationRefresh.validate(requestName, path, "preoperationRefresh");
		}
	}
	
	public IComponentHandle getComponentHandle() throws TeamRepositoryException
	{
        // The repository comes from workspace.repositoryUrl, so workspace must be set before this
        // is called.
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, componentItemId);
        return componentHandle;
	}
    
    public int getFlags()
    {
        // Maps create_current_patch to 0, create_current_patch_with_auto to 1 and
        // initiate_auto_patch to 2. action must be non-null because equals is called on it.
        if (action.equals("create_current_patch")) 
        {
            return 0;
        }
        else if (action.equals("create_current_patch_with_auto")) 
        {
            return 1;
        }
        else if (action.equals("initiate_auto_patch")) 
        {
        	return 2;
        }
        // This is reached only for a value that validate rejects, and it yields 0, the same as
        // create_current_patch.
        return 0;
    }
}
