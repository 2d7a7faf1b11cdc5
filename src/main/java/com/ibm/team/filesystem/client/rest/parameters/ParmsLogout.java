package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters needed to logout of a login to a Rational Team Concert repository
 *
 *
 * @category Service
 */
public final class ParmsLogout implements IValidatingParameterWrapper{

	public String repositoryUrl;

	/**
	 * Validates and fixes this parameter wrapper
	 */
	@Override
	public void validate(String operation, Object... parameterName) {
		// Only the repository URL identifies which login to end.
		ParmValidation.requiredValue(repositoryUrl, operation, parameterName, "repositoryUrl");
	}

}
