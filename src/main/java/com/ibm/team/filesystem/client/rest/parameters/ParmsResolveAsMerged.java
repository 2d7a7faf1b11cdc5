/*
 * Asks to resolve conflicts in a workspace as merged, with optional instructions and handlers for
 * out-of-sync state, pending changes, sandbox updates and preoperation refresh. validate requires
 * the workspace and a conflicts array whose elements are each present and valid. It validates each
 * optional object only when set, and fills two string handlers with defaults before checking them
 * against a fixed set of values.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsResolveAsMerged implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsConflictsToResolve[] conflictsToResolve;
	public ParmsOutOfSyncInstructions outOfSyncInstructions;
	public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;
	public ParmsUpdateDilemmaHandler updateDilemmaHandler;
	/**
	 * Allowed values are continue, cancel and fail; validate turns null into fail.
	 */
	public String missingRequiredChangesDilemmaHandler;
	public String unmergedChangesDilemmaHandler;
	/**
	 * Validated last, and only when present.
	 */
	public ParmsPreOperationRefresh preoperationRefresh;

	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredValue(workspace, operation, parameterNames, "workspace"); 
		workspace.validate(operation, parameterNames, "workspace");

		ParmValidation.requiredValue(conflictsToResolve, operation, parameterNames, "conflictsToResolve");
		// The array is required above, so the loop runs without a null guard.
		for (int i = 0; i < conflictsToResolve.length; i++) {
			ParmValidation.requiredValue(conflictsToResolve[i], operation, parameterNames, "conflictsToResolve", i); 
			conflictsToResolve[i].validate(operation, parameterNames, "conflictsToResolve", i); 
		}

		if (pendingChangesDilemmaHandler != null) {
			pendingChangesDilemmaHandler.validate(operation, parameterNames, "pendingChangesDilemmaHandler");
		}

		if (outOfSyncInstructions != null) {
			outOfSyncInstructions.validate(operation, parameterNames, "outOfSyncInstructions");
		}

		// Defaulting must come before the inEnum checks: a null handler becomes fail and then
		// passes, whereas otherwise null itself would be checked against the allowed values.
		if (this.missingRequiredChangesDilemmaHandler == null) {
			this.missingRequiredChangesDilemmaHandler = "fail";
		}

		if (this.unmergedChangesDilemmaHandler == null) {
			this.unmergedChangesDilemmaHandler = "fail";
		}

		ParmValidation.inEnum(this.missingRequiredChangesDilemmaHandler, operation, new String[] {
				"continue",
				"cancel",
				"fail"
			}, parameterNames, "missingRequiredChangesDilemmaHandler"); 

		ParmValidation.inEnum(this.unmergedChangesDilemmaHandler, operation, new String[] {
				"continue",
				"cancel",
				"fail"
			}, parameterNames, "unmergedChangesDilemmaHandler"); 

		if (sandboxUpdateDilemmaHandler != null) {
			sandboxUpdateDilemmaHandler.validate(operation, parameterNames, "sandboxUpdateDilemmaHandler"); 
		}

		if (updateDilemmaHandler != null) {
			updateDilemmaHandler.validate(operation, parameterNames, "updateDilemmaHandler"); 
		}

		if (preoperationRefresh != null) {
			preoperationRefresh.validate(operation, parameterNames, "preoperationRefresh");
		}
	}
}
