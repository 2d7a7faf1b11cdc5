/*
 * Holds a request to resume change sets in a workspace. validate requires the workspace and the
 * item id array with no null entries. It validates each optional handler, refresh setting and
 * instruction object only when it is set, passing its field name along. getChangeSets turns the
 * ids into change set handles against the workspace's repository URL. It dereferences workspace
 * and changeSetItemIds without its own checks, so it relies on the checks in validate.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

public final class ParmsResumeChangeSets implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public String[] changeSetItemIds;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsResumeDilemmaHandler resumeDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;
    /**
     * autoAcquireLocks and autoResolve start as Boolean.FALSE. validate neither resets nor checks
     * them, and it does not check externalAutoResolveTool or externalTool either.
     */
    public Boolean autoAcquireLocks = Boolean.FALSE;
    public String externalAutoResolveTool;
    public ParmsExternalTool externalTool;
    public Boolean autoResolve = Boolean.FALSE;

    @Override
    public void validate(String path, Object... parms) {
        ParmValidation.requiredValue(workspace, path, parms, "workspace");
        workspace.validate(path, parms, "workspace");
        ParmValidation.requiredValue(changeSetItemIds, path, parms, "changeSetItemIds");
        // Only null entries are rejected here. The id strings themselves are not examined until
        // getChangeSets builds handles from them.
        for (int i = 0; i < changeSetItemIds.length; i++) {
            ParmValidation.requiredValue(changeSetItemIds[i], path, parms, "changeSetItemIds", i);
        }
        if (outOfSyncInstructions != null) {outOfSyncInstructions.validate(path, parms, "outOfSyncInstructions");}
        if (pendingChangesDilemmaHandler != null) {pendingChangesDilemmaHandler.validate(path, parms, "pendingChangesDilemmaHandler");}
        if (sandboxUpdateDilemmaHandler != null) {sandboxUpdateDilemmaHandler.validate(path, parms, "sandboxUpdateDilemmaHandler");}
        if (updateDilemmaHandler != null) {updateDilemmaHandler.validate(path, parms, "updateDilemmaHandler");}
        if (preoperationRefresh != null) {preoperationRefresh.validate(path, parms, "preoperationRefresh");}
        if (resumeDilemmaHandler != null) {resumeDilemmaHandler.validate(path, parms, "resumeDilemmaHandler");}
    }

    public List<IChangeSetHandle> getChangeSets() {
    	// Each id becomes a handle of IChangeSet.ITEM_TYPE bound to workspace.repositoryUrl. A
    	// null workspace here throws NullPointerException.
    	return (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, workspace.repositoryUrl, changeSetItemIds);
    }
}
