package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parameters for a request to suspend change sets in the workspace
 */
public final class ParmsSuspendChangeSets implements IValidatingParameterWrapper {

    /**
     * The workspace to suspend the change sets from. This is where the change sets are accessed.
     */
    public ParmsWorkspace workspace;

    /**
     * The item ids of the change sets to suspend. Duplicates are rejected.
     */
    public String[] changeSetItemIds;
    
    /**
     * Auto-reload dilemma handler - if in the process of suspending the changes, out of sync files are
     * discovered, this details how they should be re-loaded
     */
    public ParmsOutOfSyncInstructions outOfSyncInstructions;

    /**
     * Auto-merge dilemma handler - if in the process of suspending the changes, unresolved changes are
     * discovered, this details how they should be merged.
     */
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    
    /**
     * Sandbox update disposition dilemma handler - if as part of the suspend process, we need to
     * make a disposition for a sandbox that is not in the workspace, this handler will cover that
     * dilemma.
     */
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    /**
     * Update disposition dilemma handler - if there are any sync-time dilemmas as part of the suspend process,
     * this documents how the dilemmas should be handled.
     */
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    
    /**
     * Optional instructions for a refresh to run before the operation
     */
    public ParmsPreOperationRefresh preoperationRefresh;
    
    /**
     * Whether to release locks as part of the suspend operation. If locking is enabled for the related streams
     * and the user has lock manager privileges, this may be used to release the stream according to the rules
     * for that lock type. This parameter is taken into account only if the user may release locks on the stream,
     * otherwise it is ignored.
     */
	public Boolean autoReleaseLocks = false;

    @Override
    public void validate(String type, Object... path) {
        ParmValidation.requiredValue(workspace, type, path, "workspace"); //$NON-NLS-1$
        workspace.validate(type, path, "workspace"); //$NON-NLS-1$

        // Must succeed before the loop reads changeSetItemIds.length.
        ParmValidation.requiredValue(changeSetItemIds, type, path, "changeSetItemIds");
        
        // Set sized to the array length; a failed add marks a repeat. For example, ids [a, b, a]
        // are rejected at index 2.
        Set<String> forUniqueness = new HashSet<String>(changeSetItemIds.length);
        for(int i=0; i<changeSetItemIds.length; i++){
            // Null entries are rejected before they reach the uniqueness set.
            ParmValidation.requiredValue(changeSetItemIds[i], type, path, "changeSetItemIds", i);
            if(!forUniqueness.add(changeSetItemIds[i])){
                ParmValidation.rejectDuplicateChangeSetInput(type, path, "changeSetItemIds", i);
            }
        }

        if (outOfSyncInstructions != null) {
            outOfSyncInstructions.validate(type, path, "outOfSyncInstructions"); //$NON-NLS-1$
        }
        if (pendingChangesDilemmaHandler != null) {
            pendingChangesDilemmaHandler.validate(type, path, "pendingChangesDilemmaHandler"); //$NON-NLS-1$
        }
        if (sandboxUpdateDilemmaHandler != null) {
            sandboxUpdateDilemmaHandler.validate(type, path, "sandboxUpdateDilemmaHandler"); //$NON-NLS-1$
        }
        if (updateDilemmaHandler != null) {
            updateDilemmaHandler.validate(type, path, "updateDilemmaHandler"); //$NON-NLS-1$
        }
        
        if (preoperationRefresh != null) {
    	    preoperationRefresh.validate(type, path, "preoperationRefresh"); //$NON-NLS-1$
    	}
    }
    
    /**
     * Assumes validate has run, so workspace is non-null and ids are unique and non-null.
     */
    public List<IChangeSetHandle> getChangeSets(){
        return (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, workspace.repositoryUrl, changeSetItemIds);
    }
}
