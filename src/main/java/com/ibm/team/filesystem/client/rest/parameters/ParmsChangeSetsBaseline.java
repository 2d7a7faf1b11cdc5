/*
 * Request parameters naming an active workspace, a target workspace, a baseline and a component
 * item id.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsChangeSetsBaseline implements IValidatingParameterWrapper {	
	public ParmsWorkspace activeWorkspace;
	public ParmsWorkspace targetWorkspace;
	public ParmsBaseline baseline;
	public String componentItemId;
	
	public ParmsChangeSetsBaseline() {
	}

	@Override
	public void validate(String reqName, Object... path) {
        // Checks only that each of the four fields is present; the nested workspace and baseline
        // objects are not validated here.
        ParmValidation.requiredValue(activeWorkspace, reqName, path, "activeWorkspace"); //$NON-NLS-N$
		ParmValidation.requiredValue(componentItemId, reqName, path, "componentItemId"); //$NON-NLS-N$
		ParmValidation.requiredValue(targetWorkspace, reqName, path, "targetWorkspace"); //$NON-NLS-N$
		ParmValidation.requiredValue(baseline, reqName, path, "baseline"); //$NON-NLS-N$
	}
}
