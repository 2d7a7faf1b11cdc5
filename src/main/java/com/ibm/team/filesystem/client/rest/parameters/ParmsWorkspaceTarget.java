/*
 * Pairs an active workspace with a target workspace and requires both. Checks run in field order,
 * and each workspace is validated under its own name in the parameter path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsWorkspaceTarget implements IValidatingParameterWrapper {
	public ParmsWorkspace activeWorkspace;
	public ParmsWorkspace targetWorkspace;

    @Override
    public void validate(String requestName, Object... path) {
		ParmValidation.requiredValue(activeWorkspace, requestName, path, "activeWorkspace");
		activeWorkspace.validate(requestName, path, "activeWorkspace");
		
		ParmValidation.requiredValue(targetWorkspace, requestName, path, "targetWorkspaceItemId");
		targetWorkspace.validate(requestName, path, "targetWorkspace");
    }
}
