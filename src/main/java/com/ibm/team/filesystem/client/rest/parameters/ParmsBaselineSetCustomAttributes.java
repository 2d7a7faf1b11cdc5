package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Request parameters for setting and unsetting custom attributes on a baseline set, which messages
 * call the snapshot. Only the baseline set is validated; the two attribute arrays are not checked.
 */
public final class ParmsBaselineSetCustomAttributes implements IValidatingParameterWrapper {
	public ParmsBaselineSet baselineSet;
	public ParmsProperty[] setCustomAttrs;
	public String[] unsetCustomAttrs;
	
	public ParmsBaselineSetCustomAttributes() {
	}

	@Override
	public void validate(String reqName, Object... path) {
        ParmValidation.requiredValue(baselineSet, reqName, path, "snapshot"); //$NON-NLS-N$
        // Runs after the presence check, so baselineSet is not null here, and its own field errors
        // are reported under snapshot.
        baselineSet.validate(reqName, path, "snapshot"); //$NON-NLS-N$
	}
}
