/*
 * Names a subfolder within a workspace's sandbox. validate requires only the workspace and leaves
 * subfolder unchecked, so it may be null.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsWorkspaceSandboxSubfolder implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public String subfolder;

    @Override
    public void validate(String requestName, Object... path) {
		ParmValidation.requiredValue(workspace, requestName, path, "workspace");
		workspace.validate(requestName, path, "workspace");

    }
}
