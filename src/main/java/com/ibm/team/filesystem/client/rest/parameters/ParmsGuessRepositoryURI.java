/*
 * Parameters for guessing a repository URI from a repository id; validate requires only the id.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsGuessRepositoryURI implements IValidatingParameterWrapper {
	public String repositoryId;

	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredValue(repositoryId, opName, path, "repositoryId"); //$NON-NLS-1$
	}
}
