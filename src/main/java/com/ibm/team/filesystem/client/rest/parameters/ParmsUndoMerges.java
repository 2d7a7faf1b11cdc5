/*
 * Validates a request to undo merges in a workspace. The workspace and a non-empty array of undo
 * entries are required, while the out-of-sync instructions and the two dilemma handlers are
 * optional and checked only when given. Each nested object validates itself with the request name
 * and a path extended by its field name and, for array entries, by its index.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsUndoMerges implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public ParmsUndoChanges[] changesToUndo;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");

        ParmValidation.requiredValue(changesToUndo, requestName, path, "changesToUndo");
        // An empty array passes the presence check, so a length of zero is rejected separately
        // with its own message.
        if (changesToUndo.length == 0)
            throw new IllegalArgumentException("changesToUndo is required for request " + requestName);
        for (int i=0; i<changesToUndo.length; i++) {
            ParmValidation.requiredValue(changesToUndo[i], requestName, path, "changesToUndo", i);
            changesToUndo[i].validate(requestName, path, "changesToUndo", i);
        }

        if (outOfSyncInstructions != null)
            outOfSyncInstructions.validate(requestName, path, "outOfSyncInstructions");
        if (sandboxUpdateDilemmaHandler != null)
            sandboxUpdateDilemmaHandler.validate(requestName, path, "sandboxUpdateDilemmaHandler");
        if (updateDilemmaHandler != null)
            updateDilemmaHandler.validate(requestName, path, "updateDilemmaHandler");
    }
}
