package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for a request to undo local changes
 */
public final class ParmsUndoLocalChanges implements IValidatingParameterWrapper {

    /**
     * List of requests to undo local changes
     */
    public ParmsUndoLocalChangesRequest[] undoRequests;

    /**
     * Out-of-sync dilemma handler - if a file is out of sync, this defines how to handle the out of sync files
     */
    public ParmsOutOfSyncInstructions outOfSyncInstructions;

    /**
     * Sandbox update disposition dilemma handler - this handler covers the case where a sandbox in this workspace
     * is not updated to point to this workspace.
     */
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    /**
     * Update disposition dilemma handler - if there are any sync-time dilemmas as part of the undo process,
     * this documents how the dilemmas should be handled.
     */
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    
    /**
     * Whether to release locks as part of the undo operation. If locking is enabled for the affected streams
     * and the user has lock manager privileges, this may be used to release the stream according to the rules
     * for that lock type. This parameter is taken into account only if the user may release components in the stream,
     * otherwise it is ignored.
     */
	public Boolean autoReleaseLocks = false;

    public void validate(String type, Object... path) {
        // An empty undoRequests array passes, since only null is rejected.
        ParmValidation.requiredValue(undoRequests, type, path, "undoRequests"); //$NON-NLS-1$
        for( int i=0; i<undoRequests.length; i++){
            // Null entries are rejected before their validate call, and errors carry the index.
            ParmValidation.requiredValue(undoRequests[i], type, path, "undoRequests", i); //$NON-NLS-1$
            undoRequests[i].validate(type, path, "undoRequests", i); //$NON-NLS-1$
        }

        // The handlers are optional; autoReleaseLocks defaults to false and is not validated.
        if (outOfSyncInstructions != null) {
            outOfSyncInstructions.validate(type, path, "outOfSyncInstructions"); //$NON-NLS-1$
        }
        if (sandboxUpdateDilemmaHandler != null) {
            sandboxUpdateDilemmaHandler.validate(type, path, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
        }
        if (updateDilemmaHandler != null) {
            updateDilemmaHandler.validate(type, path, "updateDilemmaHandler"); //$NON-NLS-1$
        }
    }
}
