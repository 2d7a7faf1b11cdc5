/*
 * Batches several workspace reads. validate requires the array, and each element must be non-null
 * and pass its own validate, which also sets its null flags to FALSE.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetWorkspaceDetails implements IValidatingParameterWrapper {
	public ParmsGetWorkspace[] workspaces;

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(workspaces, opName, path, "workspaces"); //$NON-NLS-1$
		
		for (int i = 0; i< workspaces.length; i++) {
			// The element is checked for null first, so its validate is never called on a null
			// entry, and the index goes into the error path.
			ParmValidation.requiredValue(workspaces[i], opName, path, "workspaces", i);//$NON-NLS-1$
			workspaces[i].validate(opName, path, "workspaces", i);//$NON-NLS-1$
		}
	}
}
