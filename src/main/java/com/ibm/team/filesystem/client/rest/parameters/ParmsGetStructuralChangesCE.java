/*
 * Extends the all-structural-changes request with a component id. validate runs the parent's
 * checks on inputId, incoming and settings first, then requires componentItemId.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetStructuralChangesCE extends ParmsGetAllStructuralChangesCE {

	public String componentItemId;
	public ParmsResolveChangeSet settings;

	@Override
	public void validate(String opName, Object... path) {
		super.validate(opName, path);
		ParmValidation.requiredValue(componentItemId, opName, path, "componentItemId"); //$NON-NLS-1$
	}

}
