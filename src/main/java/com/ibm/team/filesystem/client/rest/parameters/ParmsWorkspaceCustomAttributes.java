/*
 * Carries custom attributes to set and attribute names to unset on a workspace. validate checks
 * only the workspace, so either array may be null.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsWorkspaceCustomAttributes implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsProperty[] setCustomAttrs;
	public String[] unsetCustomAttrs;

    @Override
    public void validate(String requestName, Object... path) {
		ParmValidation.requiredValue(workspace, requestName, path, "workspace");
		workspace.validate(requestName, path, "workspace");
    }
}
