/*
 * Parameters listing repository URIs for a global configuration dialog. validate requires the
 * array and then requires each URI to be present.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsGlobalConfigurationDialog implements IValidatingParameterWrapper {
	public String[] repositoryUris;

	public ParmsGlobalConfigurationDialog() {
	}
	
	/**
	 * Varargs lets callers pass the URIs one by one; the array is stored as given.
	 */
	public ParmsGlobalConfigurationDialog(String ... repoUris) {
		this.repositoryUris = repoUris;
	}
	
	@Override
	public void validate(String opName, Object... path) {
		ParmValidation.requiredArray(repositoryUris, opName, path, "repositoryUris"); //$NON-NLS-1$
			
		// Each element is checked, so a null anywhere in the array fails validation.
		for (int i = 0; i < repositoryUris.length; i++) {
			ParmValidation.requiredValue(repositoryUris[i], opName, path);	
		}
	}
}
