/*
 * Validates a request to unload shares, named either by full share paths or by workspace-component
 * pairs. At least one of the two arrays must be non-empty, or an IllegalArgumentException is
 * thrown. The dilemma handlers are checked first, before that test. When the request passes, each
 * array entry is required and validated, the two delete flags default to false if absent, and the
 * optional out-of-sync and pre-operation refresh settings are validated.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsUnload implements IValidatingParameterWrapper {

    public ParmsPath[] fullSharePaths;
    public ParmsWorkspaceComponent[] unloadRequests;
    public Boolean deleteContent;
    public Boolean deleteEmptySandboxes;
    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
    public ParmsUpdateDilemmaHandler updateDilemmaHandler;
    public ParmsPreOperationRefresh preoperationRefresh;

    @Override
    public void validate(String requestName, Object... parameterName){
    	if (pendingChangesDilemmaHandler != null)
    		pendingChangesDilemmaHandler.validate(requestName, parameterName, "pendingChangesDilemmaHandler");
        if (sandboxUpdateDilemmaHandler != null) 
            sandboxUpdateDilemmaHandler.validate(requestName, parameterName, "sandboxUpdateDilemmaHandler");
        if (updateDilemmaHandler != null) 
            updateDilemmaHandler.validate(requestName, parameterName, "updateDilemmaHandler");

        // Either array alone suffices. For example, fullSharePaths of length 2 with unloadRequests
        // null passes, while both null or both empty fall to the else branch.
        if ((fullSharePaths != null && fullSharePaths.length != 0) || (unloadRequests != null && unloadRequests.length != 0)) {
            if(fullSharePaths != null) {
                for (int i=0;i<fullSharePaths.length;i++) {
    		// A null entry inside a non-empty array is rejected, and its index is passed along
    		// with the field name.
    		ParmValidation.requiredValue(fullSharePaths[i], requestName, parameterName, "fullSharePaths", i);	    
                    fullSharePaths[i].validate(requestName, parameterName, "fullSharePaths", i);
                }
            }
            if (unloadRequests != null) {
                for (int i=0; i<unloadRequests.length;i++) {
    		ParmValidation.requiredValue(unloadRequests[i], requestName, parameterName, "unloadRequests", i);	    
                    unloadRequests[i].validate(requestName, parameterName, "unloadRequests", i);
                }
            }

            // Defaults are filled in only on this passing branch, so callers reading the flags
            // after a successful validate see non-null values.
            if (deleteContent == null) 
                deleteContent= Boolean.FALSE;
            if (deleteEmptySandboxes == null)
                deleteEmptySandboxes= Boolean.FALSE;
            if (outOfSyncInstructions != null)
                outOfSyncInstructions.validate(requestName, parameterName, "outOfSyncInstructions");

            if (preoperationRefresh != null)
                preoperationRefresh.validate(requestName, parameterName, "preoperationRefresh");

        } else {
            throw new IllegalArgumentException(NLS.bind("One of fullSharePaths or unloadRequests has to be specified for request. {0}", requestName));
        }
    }	
}
