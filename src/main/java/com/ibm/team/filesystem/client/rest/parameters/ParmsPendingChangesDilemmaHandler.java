package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * When there are pending changes in the workspace that have not been checked in,
 * if not specified, the operation will fail and so these parameters describe
 * what needs to be done proceed. 
 */
public final class ParmsPendingChangesDilemmaHandler implements IParameterWrapper
{
    /**
     * If the workspace has pending changes, what to do to proceed with the operation.
     * "continue" will run the operation, leaving the pending changes in place
     * "cancel" will cancel the operation, sending back a response describing the current status of the sandboxes
     * "fail" will send back a low-level error message indicating that the pending changes exist but must be checked in
     * "no" will check in the current pending changes and continue with the operation
     */
    public String pendingChangesInstruction;
    
    /**
     * If a descendant workspace has pending changes, what to do to proceed with the operation.
     * "continue" will run the operation, leaving the pending changes in place
     * "cancel" will cancel the operation, sending back a response describing the current status of the sandboxes
     * "fail" will send back a low-level error message indicating that the pending changes exist but must be checked in
     * "no" will check in the current pending changes and continue with the operation
     */
    public String pendingChangesInSubcomponentsInstruction;

    /**
     * Options related to checking in the changes in the current workspace.
     * Required if pendingChangesInstruction is "no"
     */
    public ParmsCheckInOptions checkInOptions;
    
    /**
     * Instructions on how to commit, if necessary.
     * Required if pendingChangesInstruction is "no" and if any pending changes are directly
     * within the workspace.
     */
    public ParmsCommitDilemmaHandler commitDilemmaHandler;
    
    /**
     * Fills in "fail" for either instruction left null, then limits each to "continue", "cancel",
     * "fail" or "no". Nested handlers are validated only when present, and nothing here requires
     * checkInOptions or commitDilemmaHandler when an instruction is "no".
     */
    public void validate(String requestName, Object... parameterName)
    {
        if (pendingChangesInstruction == null)
        {
        	pendingChangesInstruction = "fail";
        }
        if (pendingChangesInSubcomponentsInstruction == null)
        {
        	pendingChangesInSubcomponentsInstruction = "fail";
        }
        ParmValidation.inEnum(pendingChangesInstruction, requestName,
		    new String[] {"continue", "cancel", "fail", "no"},
		   	parameterName, "pendingChangesInstruction");
        ParmValidation.inEnum(pendingChangesInSubcomponentsInstruction, requestName,
		    new String[] {"continue", "cancel", "fail", "no"},
		   	parameterName, "pendingChangesInSubcomponentsInstruction");
        
        if (commitDilemmaHandler != null)
        {
        	commitDilemmaHandler.validate(requestName, parameterName, "commitDilemmaHandler");
        }
        if (checkInOptions != null)
        {
        	checkInOptions.validate(requestName, parameterName, "checkInOptions");
        }
    }
}
