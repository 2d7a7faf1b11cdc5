package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Specialized {@link IParameterWrapper} that performs standardized rest parameter validations on the data
 * set into the parameter  
 */
public interface IValidatingParameterWrapper extends IParameterWrapper {
	/**
	 * Performs the standard checks on the parameters passed in.
	 * 
	 * @param requestName -- the name of the rest request whose parameters are being validated
	 * @param parameterName -- the name for the parameter being validated.  This may be a string or
	 * 		an array of strings or integers where arrays refer to recursive parameter items.  This values will be converted
	 * 		to the legacy dot syntax used in other REST exceptions.
	 * 
	 * @throws IllegalArgumentException
	 */
	public void validate(String requestName, Object...parameterName);
}
