/*
 * Identifies a baseline set and the workspace to remove it from. validate requires both, checking
 * baselineSet first, and hands each to its own validate together with its field name so errors can
 * name the parameter.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsRemoveBaselineSet implements IValidatingParameterWrapper {
	public ParmsBaselineSet baselineSet;
	public ParmsWorkspace workspace;

	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredValue(baselineSet, operation, parameterNames, "baselineSet");
		baselineSet.validate(operation, parameterNames, "baselineSet");

		ParmValidation.requiredValue(workspace, operation, parameterNames, "workspace");
		workspace.validate(operation, parameterNames, "workspace");
	}
}
