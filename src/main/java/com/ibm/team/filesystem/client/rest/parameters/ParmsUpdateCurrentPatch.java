/*
 * Validates a request that acts on changes of a current patch in a component, and turns the
 * component id into a handle. validate requires the workspace, the component id and a change id
 * array, restricts action to a fixed set of words, and validates each optional instruction or
 * dilemma handler only when it is present. getComponentHandle reads workspace.repositoryUrl, so it
 * relies on workspace having been checked. isForce and isBestEffort turn the nullable Boolean
 * flags into plain booleans.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

import org.eclipse.osgi.util.NLS;

public class ParmsUpdateCurrentPatch implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public String externalAutoResolveTool;
    public ParmsExternalTool externalTool;
    public String componentItemId;
    public String[] changeIds;
    public String action;
    public Boolean force;
    public Boolean bestEffort;
    public String newParenId;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");
        workspace.validate(requestName, path, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, path, "componentItemId");
        ParmValidation.requiredArray(changeIds, requestName, path, "changeIds");

        // A null action skips these checks entirely. Any other value must equal one of the six
        // words exactly, using case-sensitive comparison, so "Undo" is rejected.
        if (action != null) {
            if (!(action.equals("mark_as_resolved") || action.equals("mark_as_unresolved") || action.equals("autoresolve") || action.equals("undo")
                    || action.equals("resolve_with_proposed") || action.equals("reparent")))
                throw new IllegalArgumentException(NLS.bind("Unknown current port update action: {0}", action));

            // Only reparent needs a target, so newParenId is required for that action and left
            // unchecked for all others.
            if (action.equals("reparent")) {
	        ParmValidation.requiredValue(newParenId, requestName, path, "newParenId");
            }
        }

        if (outOfSyncInstructions != null)
            outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions");
        if (pendingChangesDilemmaHandler != null)
            pendingChangesDilemmaHandler.validate(requestName, path, "pendingChangesDilemmaHandler");
        if (sandboxUpdateDilemmaHandler != null)
            sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler");
        if (updateDilemmaHandler != null)
            updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler");
        if (preoperationRefresh != null)
            preoperationRefresh.validate(requestName, path, "preoperationRefresh");
    }

    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo= CommonUtil.getTeamRepository(workspace.repositoryUrl);
        // The handle is built through CommonUtil from the repository and the string id, rather
        // than directly from the item type.
        IComponentHandle componentHandle= CommonUtil.createComponentHandle(repo, componentItemId);
        return componentHandle;
    }

    public boolean isForce() {
        // An absent flag means false, so a request that omits force behaves as if force were
        // false; the same rule holds for bestEffort below.
        if (force == null)
            return false;
        return force;
    }

    public boolean isBestEffort() {
        if (bestEffort == null)
            return false;
        return bestEffort;
    }
}
