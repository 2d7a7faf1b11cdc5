/*
 * Bundles several lock transfers with an optional handler for lock dilemmas. validate checks only
 * that the locks array is present; it does not call validate on the entries or on the handler.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsTransferLockResources implements IValidatingParameterWrapper {
	public ParmsTransferLock[] locks;
	public ParmsLockDilemmaHandler lockDilemmaHandler;

	@Override
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredArray(locks, requestName, parameterName, "locks");
	}
}
