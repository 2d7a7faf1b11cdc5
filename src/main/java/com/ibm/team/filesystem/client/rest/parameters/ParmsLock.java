package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsLock implements IParameterWrapper {

	public ParmsWorkspace workspace;

	public String componentItemId;

	public boolean lockComponentHierarchy = false;

	public ParmsVersionable versionable;

	public ParmsWorkspace sourceWorkspace;

	/**
	 * Unlike sibling wrappers this takes only an operation name, so error paths start at the field
	 * name.
	 */
	public void validate(String help) {
		ParmValidation.requiredValue(workspace, help, "workspace"); //$NON-NLS-1$
		workspace.validate(help, "workspace"); //$NON-NLS-1$

		// A versionable lock also needs componentItemId; sourceWorkspace is optional and is
		// validated only when it is supplied.
		if (versionable != null) {
			ParmValidation.requiredValue(componentItemId, help, "componentItemId"); //$NON-NLS-1$
			// lockComponentHierarchy is a primitive boolean, so it is always present.
			ParmValidation.requiredValue(lockComponentHierarchy, help, "lockComponentHierarchy"); //$NON-NLS-1$
			versionable.validate(help, "versionable"); //$NON-NLS-1$
			if (sourceWorkspace != null) {
				sourceWorkspace.validate(help, "sourceWorkspace"); //$NON-NLS-1$
			}
		}
	}
}
