/*
 * Lists the pending patch IDs to remove; validate only requires the array through
 * ParmValidation.requiredArray and leaves individual IDs unchecked.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsRemovePatch implements IValidatingParameterWrapper {
	public String[] pendingPatchIds;

	@Override
	public void validate(String operation, Object... parameterNames) {
		ParmValidation.requiredArray(this.pendingPatchIds, operation, parameterNames, "pendingPatchIds");
	}
}
