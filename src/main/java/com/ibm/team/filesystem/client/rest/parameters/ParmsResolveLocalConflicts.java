/*
 * Asks to resolve local conflicts in a sandbox for a workspace. validate requires the workspace,
 * the sandbox path and a conflicts array whose every element is present and self-validated, and it
 * rewrites sandboxPath to its canonical form. The external tool settings and
 * sandboxUpdateDilemmaHandler are not examined by validate.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsResolveLocalConflicts implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public String externalAutoResolveTool;
	public ParmsExternalTool externalTool;
	public String sandboxPath;
	public ParmsLocalConflictToResolve[] localConflictsToResolve;
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredValue(this.workspace, operation, parameterNames, "workspace");
		this.workspace.validate(operation, parameterNames, "workspace");

		ParmValidation.requiredValue(this.sandboxPath, operation, parameterNames, "sandboxPath");
		// The canonical path replaces the caller's value, so later readers see the canonical form.
		this.sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, operation, parameterNames, "sandboxPath");

		ParmValidation.requiredValue(this.localConflictsToResolve, operation, parameterNames, "localConflictsToResolve");
		int max = this.localConflictsToResolve.length;
		for (int i = 0; i < max; i++) {
			ParmValidation.requiredValue(this.localConflictsToResolve[i], operation, parameterNames,
					"localConflictsToResolve", i);
			this.localConflictsToResolve[i].validate(operation, parameterNames, "localConflictsToResolve", i);
		}
	}
}
