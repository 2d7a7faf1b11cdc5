/*
 * Wraps a single autoCheckin flag for a request.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsCheckinPolicy implements IValidatingParameterWrapper {
	public boolean autoCheckin;

	@Override
	public void validate(String reqName, Object... path) {
		// The primitive is boxed for the call, so an unset field arrives as false rather than
		// null.
		ParmValidation.requiredValue(autoCheckin, reqName, path, "autoCheckin"); //$NON-NLS-N$
	}
}
