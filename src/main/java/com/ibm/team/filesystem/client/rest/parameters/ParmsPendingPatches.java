/*
 * Pairs a repository URL with change set settings for a pending patches request. validate checks
 * that both are present, then hands the nested settings their own validation.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsPendingPatches implements IValidatingParameterWrapper
{

	public String repositoryUrl;
	public ParmsResolveChangeSet settings;

	public ParmsPendingPatches()
	{
	}

	@Override
	public void validate(String requestName, Object... parameterName)
	{
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");
		ParmValidation.requiredValue(settings, requestName, parameterName, "settings");
		
		// This is called only after the required check above, because it dereferences settings.
		settings.validate(requestName, parameterName, "settings");
	}	
}
