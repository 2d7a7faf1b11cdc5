package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Request parameters naming the baseline set whose custom attributes are read, called snapshot in
 * messages. Validation checks that it is present and then validates its own fields.
 */
public final class ParmsBaselineSetGetCustomAttributes implements IValidatingParameterWrapper {
	public ParmsBaselineSet baselineSet;
	
	public ParmsBaselineSetGetCustomAttributes() {
	}

	@Override
	public void validate(String reqName, Object... path) {
        ParmValidation.requiredValue(baselineSet, reqName, path, "snapshot"); //$NON-NLS-N$
        baselineSet.validate(reqName, path, "snapshot"); //$NON-NLS-N$
	}
}
