/*
 * Carries a repository URL and the item ids of suspended change sets to remove. validate requires
 * the URL and a changeSetItemIds array, reporting failures under the given request and parameter
 * names.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsRemoveSuspendedChangeSets implements IValidatingParameterWrapper {
	
	public String repositoryUrl;
	public String[] changeSetItemIds;

	@Override
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");
		ParmValidation.requiredArray(changeSetItemIds, requestName, parameterName, "changeSetItemIds");
	}

}
