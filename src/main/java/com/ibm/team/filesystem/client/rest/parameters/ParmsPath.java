/*
 * Names a location as a sandbox root plus a path relative to that root. validate requires both and
 * replaces each field with its canonical form.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsPath implements IValidatingParameterWrapper
{

	public String sandboxPath;
	public String relativePath;
	
	@Override
	public void validate(String requestName, Object... parameterName)
	{
		ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
		sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");
		ParmValidation.requiredValue(relativePath, requestName, parameterName, "relativePath");
		// This runs after sandboxPath is canonicalized on the line above, so the relative path is
		// resolved against the canonical root rather than the raw input.
		relativePath = ParmValidation.validRelativeCanonicalPath(sandboxPath, relativePath, requestName, parameterName, "relativePath");
	}
}
