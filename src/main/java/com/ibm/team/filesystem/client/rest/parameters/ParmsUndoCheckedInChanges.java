package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for a request to undo a change in a change set. A component is only synced if there is a change to remove from the given
 * change set. If the versionable item id specified is not in the change set, no change is performed also, the component specified
 * must be one of the components in the change set.
 */
public final class ParmsUndoCheckedInChanges implements IValidatingParameterWrapper {

    /**
     * The workspace to do the undo on - must be a located workspace
     */
    public ParmsWorkspace workspace;

    /**
     * List of details for each individual change to undo
     */
    public ParmsUndoChanges[] changesToUndo;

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
     * Update disposition dilemma handler - if there are any sync-time dilemmas as part of the rollback process,
     * this documents how the dilemmas should be handled.
     */
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    
    /**
     * Whether to release locks as part of the rollback operation. If locking is enabled for the affected streams
     * and the user has lock manager privileges, this may be used to release the stream according to the rules
     * for that lock type. This parameter is taken into account only if the user may release components in the stream,
     * otherwise it is ignored.
     */
	public Boolean autoReleaseLocks = false;

    public void validate(String type, Object... path) {
        // Only presence of workspace is checked; unlike the other requests, workspace.validate is
        // not called here.
        ParmValidation.requiredValue(workspace, type, path, "workspace"); //$NON-NLS-1$
        ParmValidation.requiredValue(changesToUndo, type, path, "changesToUndo"); //$NON-NLS-1$
        
        // An empty array is rejected explicitly after the null check.
        if(changesToUndo.length == 0){
            throw new IllegalArgumentException("changesToUndo is required for request " + type); //$NON-NLS-1$
        }

        for( int i=0; i<changesToUndo.length; i++){
            // Each entry must be non-null before its own validate is called, and errors carry the
            // entry's index.
            ParmValidation.requiredValue(changesToUndo[i], type, path, "changesToUndo", i); //$NON-NLS-1$
            changesToUndo[i].validate(type, path, "changesToUndo", i); //$NON-NLS-1$
        }

        // The dilemma handlers are optional and are validated only when supplied.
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
