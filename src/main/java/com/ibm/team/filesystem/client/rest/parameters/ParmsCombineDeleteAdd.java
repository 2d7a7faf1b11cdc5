/*
 * Names a deletion and an addition under one sandbox path and validates them as a pair. validate
 * rewrites all three fields to canonical form in place.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsCombineDeleteAdd implements IValidatingParameterWrapper {
	public String sandboxPath;
	public String deletion;
	public String addition;

	public ParmsCombineDeleteAdd() {
	}

	/**
	 * Assigns the fields as given; no checking happens until validate runs.
	 */
	public ParmsCombineDeleteAdd(String sandbox, String deletion, String addition) {
		this.sandboxPath = sandbox;
		this.deletion = deletion;
		this.addition = addition;
	}

	@Override
	public void validate(String reqName, Object... parameterName) {
		ParmValidation.requiredValue(sandboxPath, reqName, parameterName, "sandboxPath"); //$NON-NLS-N$
		// Canonicalised first, because both relative paths below are resolved against this value.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, reqName, parameterName, "sandboxPath"); //$NON-NLS-N$

		// Both presence checks run before either path is converted, so the conversions below never
		// receive a missing value.
		ParmValidation.requiredValue(addition, reqName, parameterName, "addition"); //$NON-NLS-N$
		ParmValidation.requiredValue(deletion, reqName, parameterName, "deletion"); //$NON-NLS-N$

		addition = ParmValidation.validRelativeCanonicalPath(sandboxPath, addition, reqName, parameterName, "addition"); //$NON-NLS-N$
		deletion = ParmValidation.validRelativeCanonicalPath(sandboxPath, deletion, reqName, parameterName, "deletion"); //$NON-NLS-N$

	}
}
