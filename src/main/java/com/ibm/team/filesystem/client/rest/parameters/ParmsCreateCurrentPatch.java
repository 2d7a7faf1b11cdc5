/*
 * Gathers the input for a current-patch operation in one component of a workspace: the workspace
 * and component id, a source workspace, conflicts to resolve, and optional handlers and refresh
 * settings. validate requires the workspace, component id and conflicts array, checks each
 * conflict, and checks each handler only when it is present; sourceWorkspace,
 * externalAutoResolveTool and externalTool are not checked. getComponentHandle resolves the
 * component in the workspace's repository through CommonUtil.createComponentHandle.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Not declared final, unlike the other wrappers here, so it can be subclassed.
 */
public class ParmsCreateCurrentPatch implements IValidatingParameterWrapper
{
    public ParmsWorkspace                          workspace;
    public String                                  componentItemId;
    public ParmsWorkspace                          sourceWorkspace;
    public ParmsConflictsToResolve[]               conflicts;
    public ParmsOutOfSyncInstructions              outOfSyncInstructions;
    public ParmsPendingChangesDilemmaHandler       pendingChangesDilemmaHandler;
    public ParmsSandboxUpdateDilemmaHandler        sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler               updateDilemmaHandler;
    public ParmsPreOperationRefresh                preoperationRefresh;
    public String                                  externalAutoResolveTool;
    public ParmsExternalTool externalTool;



    @Override
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(this.workspace, requestName, objects, "workspace");
        this.workspace.validate(requestName, objects, "workspace");
        ParmValidation.requiredValue(this.componentItemId, requestName, objects, "componentItemId");
        ParmValidation.requiredValue(this.conflicts, requestName, objects, "conflicts");
        // Each entry is first required to be present and then validated, both with "conflicts" and
        // its index; for an empty array the loop does nothing.
        for (int i = 0; i < this.conflicts.length; i++) {
            ParmValidation.requiredValue(this.conflicts[i], requestName, objects, "conflicts", i);
            this.conflicts[i].validate(requestName, objects, "conflicts", i);
        }
        // Instructions
        if (this.outOfSyncInstructions != null) {
            this.outOfSyncInstructions.validate(requestName, objects, "outOfSyncInstructions");
        }
        if (this.pendingChangesDilemmaHandler != null) {
            this.pendingChangesDilemmaHandler.validate(requestName, objects, "pendingChangesDilemmaHandler");
        }
        if (this.sandboxUpdateDilemmaHandler != null) {
            this.sandboxUpdateDilemmaHandler.validate(requestName, objects, "sandboxUpdateDilemmaHandler");
        }
        if (this.updateDilemmaHandler != null) {
            this.updateDilemmaHandler.validate(requestName, objects, "updateDilemmaHandler");
        }

        if (this.preoperationRefresh != null) {
            this.preoperationRefresh.validate(requestName, objects, "preoperationRefresh");
        }
    }
    /**
     * Return the component handle.
     * @return The component handle
     * @throws TeamRepositoryException
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        // Reads workspace.repositoryUrl, so workspace must be set, as validate requires.
        ITeamRepository repo = CommonUtil.getTeamRepository(this.workspace.repositoryUrl);
        IComponentHandle componentHandle = CommonUtil.createComponentHandle(repo, this.componentItemId);
        return componentHandle;
    }
}
