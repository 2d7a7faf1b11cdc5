/*
 * Describes moving changes within a workspace toward a target change set. validate requires the
 * workspace and validates it in depth, but only requires the changesToRelocate array, leaving its
 * elements and targetChangeSetItemId unexamined.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsRelocateChanges implements IValidatingParameterWrapper {
	public ParmsWorkspace workspace;
	public ParmsChangesToRelocate[] changesToRelocate;
	public String targetChangeSetItemId;
	
	@Override
	public void validate(String operation, Object... parameterName) {
		
		ParmValidation.requiredValue(this.workspace, operation, parameterName, "workspace"); //$NON-NLS-1$
		this.workspace.validate(operation, parameterName, "workspace"); //$NON-NLS-1$
		
		ParmValidation.requiredArray(this.changesToRelocate, operation, parameterName, "changesToRelocate"); //$NON-NLS-1$
		
	}

}
