/*
 * Holds the sandbox path for a rebuild request; validate requires it and then overwrites it with
 * the canonical path that ParmValidation returns.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsRebuildSandbox implements IValidatingParameterWrapper {
	public String sandboxPath;

	@Override
	public void validate(String operation, Object... parameterName) {
		ParmValidation.requiredValue(sandboxPath, operation, parameterName, "sandboxPath"); 

		// validate mutates sandboxPath, so read it only after validate has run.
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, operation, parameterName, "sandboxPath"); 
	}

}
