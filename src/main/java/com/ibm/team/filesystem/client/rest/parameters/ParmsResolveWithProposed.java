/*
 * Holds a request to resolve conflicts with their proposed state and checks it in place before
 * use. validate requires a workspace and the conflicts array, and validates each nested object
 * with its field name. It fills in a default for the missing-required-changes handler. Optional
 * handlers and instructions are validated only when they are set.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsResolveWithProposed implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public ParmsConflictsToResolveWithProposed[] conflictsToResolve;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public String missingRequiredChangesDilemmaHandler;

    @Override
    public void validate(String path, Object... parms) {
        ParmValidation.requiredValue(workspace, path, parms, "workspace");
        workspace.validate(path, parms, "workspace");
        ParmValidation.requiredValue(conflictsToResolve, path, parms, "conflictsToResolve");
        // Each element is null-checked and then validated with its index passed along, so the
        // entry is identified when it fails.
        for (int i = 0; i < conflictsToResolve.length; i++) {
            ParmValidation.requiredValue(conflictsToResolve[i], path, parms, "conflictsToResolve", i);
            conflictsToResolve[i].validate(path, parms, "conflictsToResolve", i);
        }
        if (outOfSyncInstructions != null) {outOfSyncInstructions.validate(path, parms, "outOfSyncInstructions");}
        // The default is set before the enum check, so a null value becomes fail and passes. Any
        // other string is checked by inEnum against continue, cancel and fail.
        if (missingRequiredChangesDilemmaHandler == null) {missingRequiredChangesDilemmaHandler = "fail";}
        ParmValidation.inEnum(missingRequiredChangesDilemmaHandler, path, new String[]{"continue", "cancel", "fail"}, parms, "missingRequiredChangesDilemmaHandler");
        if (sandboxUpdateDilemmaHandler != null) {sandboxUpdateDilemmaHandler.validate(path, parms, "sandboxUpdateDilemmaHandler");}
        if (updateDilemmaHandler != null) {updateDilemmaHandler.validate(path, parms, "updateDilemmaHandler");}
    }
}
