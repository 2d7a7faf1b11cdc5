/*
 * Parameters naming an input by id, the incoming or outgoing side, and change set settings.
 * validate requires all three and then checks the settings' own fields.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public  class ParmsGetAllStructuralChangesCE implements IValidatingParameterWrapper {

	public String inputId;
	public Boolean incoming;
	public ParmsResolveChangeSet settings;

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(inputId, opName, path, "inputId"); //$NON-NLS-1$
		ParmValidation.requiredValue(incoming, opName, path, "incoming"); //$NON-NLS-1$
		ParmValidation.requiredValue(settings, opName, path, "settings"); //$NON-NLS-1$
		// Reached only after the null check above, so the nested validate never runs on a null
		// settings object.
		settings.validate(opName, path, "settings"); //$NON-NLS-1$
	}

}
