/*
 * Parameters for replacing a component's contents in a workspace with a baseline. The workspace
 * and baseline are required and a source workspace is optional.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsWorkspaceComponentReplaceWithBaseline implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsBaseline baseline;
	public ParmsWorkspace sourceWorkspace;

    public void validate(String requestName, Object... parameterName) {
    	ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		ParmValidation.requiredValue(baseline, requestName, parameterName, "baseline");
		baseline.validate(requestName, parameterName, "baseline");
		
		// sourceWorkspace is optional: when null it is skipped rather than reported, and when set
		// it is validated like the required fields.
		if (sourceWorkspace != null) {
			sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");
		}
    }
}
