/*
 * Describes a new workspace to build from a history reference seed. repositoryUrl, name and seed
 * are required, and description is not checked.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsPostWorkspaceFromHistoryReference implements IValidatingParameterWrapper
{
	public String repositoryUrl;
	public String name;
	public String description;	
	public ParmsHistoryReference seed;
	
	@Override
	public void validate(String requestName, Object... path)
	{
		ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");
		ParmValidation.requiredValue(name, requestName, path, "name");
		ParmValidation.requiredValue(seed, requestName, path, "seed");
		
		// seed is checked as required first because this call dereferences it, and its own rules
		// then run under the seed path.
		seed.validate(requestName, path, "seed");
	}

}
