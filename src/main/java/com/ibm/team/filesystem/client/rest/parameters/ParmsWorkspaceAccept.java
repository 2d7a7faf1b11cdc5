/*
 * Holds the target workspace and the source workspace of an accept request, and requires both to
 * be present and valid themselves.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsWorkspaceAccept implements IParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsWorkspace sourceWorkspace;
	
	/**
	 * Each field passes ParmValidation.requiredValue before its own validate runs, with the field
	 * name added to the caller's parameter path.
	 */
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
		workspace.validate(requestName, parameterName, "workspace");
		
		ParmValidation.requiredValue(sourceWorkspace, requestName, parameterName, "sourceWorkspace");
		sourceWorkspace.validate(requestName, parameterName, "sourceWorkspace");
    }
}
