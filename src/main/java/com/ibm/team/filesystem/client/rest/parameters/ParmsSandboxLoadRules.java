/*
 * Describes a load rules request for a sandbox, optionally tied to a workspace and a component.
 * validate requires the sandbox path and rewrites it, and validates the workspace when one is
 * given. It always leaves serializationInstructions non-null and validated.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public class ParmsSandboxLoadRules implements IValidatingParameterWrapper {
    public String sandboxPath;
    public ParmsWorkspace workspace;
    public String componentItemId;
    public ParmsLoadRuleSerializationInstructions serializationInstructions;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    @Override
    public void validate(String path, Object... parms) {
        ParmValidation.requiredValue(sandboxPath, path, parms, "sandboxPath");
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, path, parms, "sandboxPath");
        // If componentItemId is given without a workspace, validate throws an
        // IllegalArgumentException whose message names the parameter and the path. A request with
        // neither field set is accepted.
        if (workspace != null) {
            workspace.validate(path, parms, "workspace");
        } else if (componentItemId != null) {
            throw new IllegalArgumentException(NLS.bind(Messages.ParmsSandboxLoadRules_0, ParmValidation.getParameterName(parms, "componentItemId"), new Object[]{path}));
        }
        // Setting the default before the validate call means an omitted field is validated as a
        // fresh default instance rather than skipped.
        if (serializationInstructions == null) {
            serializationInstructions = new ParmsLoadRuleSerializationInstructions();
        }
        serializationInstructions.validate(path, parms, "serializationInstructions");
        if (outOfSyncInstructions != null) {outOfSyncInstructions.validate(path, parms, "outOfSyncInstructions");}
        if (sandboxUpdateDilemmaHandler != null) {sandboxUpdateDilemmaHandler.validate(path, parms, "sandboxUpdateDilemmaHandler");}
    }
}
