/*
 * Parameters naming an input by id and a side (incoming or outgoing); validate requires both.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetComponentsCE implements IValidatingParameterWrapper {
	public String inputId;
	public Boolean incoming;

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(inputId, opName, path, "inputId"); //$NON-NLS-1$
		ParmValidation.requiredValue(incoming, opName, path, "incoming"); //$NON-NLS-1$
	}

}
