/*
 * Holds one workspace request that moves folders within or across components and renames folders,
 * plus optional instructions for pending changes, out-of-sync state, sandbox and workspace updates
 * and a pre-operation refresh. validate throws IllegalArgumentException unless at least one of the
 * three request arrays has an entry. It then passes each request and each handler that is set to
 * that object's own validate. The field name is added to the prefixes so that an error names the
 * parameter that failed.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public final class ParmsMoveFoldersInWorkspace implements IValidatingParameterWrapper {
    public ParmsMoveWithinComponentRequest[] moveWithinComponentRequests;
    public ParmsMoveAcrossComponentRequest[] moveAcrossComponentRequests;
    public ParmsRenameFolderRequest[] renameFolderRequests;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;
    @Override
    public void validate(String errorPrefix, Object... prefixes) {
        // Null and empty arrays are treated the same here. For example, one rename request with
        // both move arrays null passes, while all three null or empty fails.
        if ( (moveAcrossComponentRequests == null || moveAcrossComponentRequests.length == 0)
                && ( moveWithinComponentRequests == null || moveWithinComponentRequests.length == 0)
                && ( renameFolderRequests == null || renameFolderRequests.length == 0)) {
            throw new IllegalArgumentException("atleast 1 request to move or rename folders must be supplied in the moveFoldersInWorkspace request");
        }
        // Across-component requests are checked first, then within-component requests, then
        // renames. Each element's validate receives the caller's prefixes extended with the array
        // field name.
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
