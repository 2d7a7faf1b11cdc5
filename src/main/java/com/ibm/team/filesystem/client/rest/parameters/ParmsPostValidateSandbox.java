package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for the sandbox validation API
 */
public final class ParmsPostValidateSandbox implements IValidatingParameterWrapper
{
	/**
	 * The path to the root of the sandbox that will be validated
	 */
	public String sandboxPath;

	/**
	 * For output redirected into a log file, the path/filename.
	 */
	public String logFilePath;
	
	/**
	 * Whether or not a dump and report is to be produced for the sandbox and depending output that might be associated with it.
	 * The default is false.
	 */
	public Boolean getDump;
	
	@Override
	public void validate(String requestName, Object... parameterName)
	{
		ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
        // The canonical form replaces the given sandbox path.
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");
        
		// The log file path is required, not optional.
		ParmValidation.requiredValue(logFilePath, requestName, parameterName, "logFilePath");
		
		if (getDump != null)
		{
			ParmValidation.requiredValue(getDump, requestName, parameterName, "getDump");
		}
	}
}
