/*
 * Names a sandbox and, optionally, paths inside it whose local changes are recomputed; validate
 * canonicalizes the sandbox path and any given paths, writing both back.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsRecomputeLocalChanges implements IValidatingParameterWrapper {
	public ParmsRecomputeLocalChanges() {}

	/**
	 * With no paths given, varargs yields an empty array rather than null, so validate still
	 * checks it.
	 */
	public ParmsRecomputeLocalChanges(String sandboxPath, String... paths) {
		this.sandboxPath = sandboxPath;
		this.paths = paths;
	}

	public String sandboxPath;
	public String[] paths;

	@Override
	public void validate(String operation, Object... parameterName) {
		ParmValidation.requiredValue(sandboxPath, operation, parameterName, "sandboxPath");

		// The canonical sandbox path computed here is the base for resolving the relative paths
		// below.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, operation, parameterName, "sandboxPath");

		if (paths != null) {
			ParmValidation.requiredArray(paths, operation, parameterName, "paths");

			paths = ParmValidation.validRelativeCanonicalPaths(sandboxPath, paths, operation, parameterName, "paths");
		}
	}
}
