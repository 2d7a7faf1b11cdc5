/*
 * Lists the ids of pending patches to merge; validate passes the array to
 * ParmValidation.requiredArray and does not check the individual ids.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsMergePatch implements IValidatingParameterWrapper {

	/**
	 * Ids of the pending patches to merge.
	 */
	public String[] pendingPatchIds;

	@Override
	public void validate(String operation, Object... path) {
		ParmValidation.requiredArray(this.pendingPatchIds, operation, path, "pendingPatchIds");
	}

}
