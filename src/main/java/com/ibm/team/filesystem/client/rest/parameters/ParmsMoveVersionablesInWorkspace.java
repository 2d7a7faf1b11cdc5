/*
 * Holds one workspace request that moves files or folders within or across components and renames
 * versionables, with the same optional dilemma, out-of-sync, update and refresh instructions as
 * the folder-only form. validate throws IllegalArgumentException unless at least one request array
 * has an entry. It then hands each request and each handler that is set to that object's own
 * validate, adding the field name to the prefixes so that errors name the failing parameter.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsMoveVersionablesInWorkspace implements IValidatingParameterWrapper {

    public ParmsMoveVersionablesWithinComponentRequest[] moveWithinComponentRequests;
    public ParmsMoveVersionablesAcrossComponentRequest[] moveAcrossComponentRequests;
    /**
     * Despite the field name, the elements are versionable rename requests rather than folder-only
     * ones.
     */
    public ParmsRenameVersionableRequest[] renameFolderRequests;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;


    @Override
    public void validate(String errorPrefix, Object... prefixes) {
        // A null array counts as empty. One within-component move with no across-component or
        // rename requests is enough to pass.
        if ( (moveAcrossComponentRequests == null || moveAcrossComponentRequests.length == 0)
                && ( moveWithinComponentRequests == null || moveWithinComponentRequests.length == 0)
                && ( renameFolderRequests == null || renameFolderRequests.length == 0)) {
            throw new IllegalArgumentException("atleast 1 request to move or rename folders must be supplied in the moveFoldersInWorkspace request");
        }
        // Requests are checked as across-component, then within-component, then renames. The
        // element checks that follow decide whether the source and target components differ and
        // whether each versionable pairs with a parent folder.
        if (moveAcrossComponentRequests != null) {
            for (int i=0;i<moveAcrossComponentRequests.length;i++) {
                moveAcrossComponentRequests[i].validate(errorPrefix, prefixes, "moveAcrossComponentRequests"+i);
            }
        }
        if (moveWithinComponentRequests != null) {
            for (int i=0;i<moveWithinComponentRequests.length;i++) {
                moveWithinComponentRequests[i].validate(errorPrefix, prefixes, "moveWithinComponentRequests",i);
            }
        }
        
        if (renameFolderRequests != null) {
            for (int i=0;i<renameFolderRequests.length;i++) {
                renameFolderRequests[i].validate(errorPrefix, prefixes, "renameFolderRequests",i);
            }
        }
        
        /*
         * pending changes dilemma handler
         */
        
        if (pendingChangesDilemmaHandler != null) {
            pendingChangesDilemmaHandler.validate(errorPrefix, prefixes,"pendingChangesDilemmaHandler");
        }
        
        /*
         * out-of-sync
         */
        
        if ( outOfSyncInstructions != null) {
            outOfSyncInstructions.validate(errorPrefix, prefixes,"outOfSyncInstructions");
        }
        

        /*
         * sandbox update instructions
         */
        
        if ( sandboxUpdateDilemmaHandler != null ) {
            sandboxUpdateDilemmaHandler.validate(errorPrefix, prefixes,"sandboxUpdateDilemmaHandler");
        }
        
        /*
         * update instructions
         */
        
        if (updateDilemmaHandler != null) {
            updateDilemmaHandler.validate(errorPrefix, prefixes,"updateDilemmaHandler");
        }
        
        if (preoperationRefresh != null) {
            preoperationRefresh.validate(errorPrefix, prefixes,"preoperationRefresh");
        }
    }
}
