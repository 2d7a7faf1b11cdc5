/*
 * Validates a request to verify that a workspace's components are in sync. The workspace is
 * required and validated, while the component id list, the out-of-sync instructions and the
 * sandbox dilemma handler are optional and checked only when present.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsVerifyInSync implements IValidatingParameterWrapper {
    public ParmsWorkspace workspace;
    public String[] componentItemIds;
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    @Override
    public void validate(String requestName, Object... parameterName) {
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        workspace.validate(requestName, parameterName,"workspace");
        // Leaving componentItemIds null is allowed; a supplied array is still passed through
        // requiredArray.
        if (componentItemIds != null)
            ParmValidation.requiredArray(componentItemIds, requestName, parameterName, "componentItemIds"); 	
        if (outOfSyncInstructions != null)
            outOfSyncInstructions.validate(requestName, parameterName, "outOfSyncInstructions");
        if (sandboxUpdateDilemmaHandler != null) 
            sandboxUpdateDilemmaHandler.validate(requestName, parameterName, "sandboxUpdateDilemmaHandler");
    }
}
