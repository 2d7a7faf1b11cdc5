/*
 * Request parameters locating the change to one versionable within a change set in a given
 * workspace.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsChangeSummary implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public String changeSetItemId;
	public String versionableItemId;
	
	public ParmsChangeSummary() {
	}

	@Override
	public void validate(String reqName, Object... path) {
        ParmValidation.requiredValue(workspace, reqName, path, "workspace"); //$NON-NLS-N$
        // Runs after the presence check, so workspace is not null here; its own field errors are
        // reported under workspace.
        workspace.validate(reqName, path, "workspace"); //$NON-NLS-N$
        
        ParmValidation.requiredValue(changeSetItemId, reqName, path, "changeSetItemId"); //$NON-NLS-N$
        ParmValidation.requiredValue(versionableItemId, reqName, path, "versionableItemId"); //$NON-NLS-N$
	}
}
