/*
 * Carries the ParmsLock requests to acquire and an optional lock dilemma handler; validate checks
 * only the locks array, using ParmValidation.requiredArray.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsLockResources implements IValidatingParameterWrapper {
	/**
	 * The locks to acquire. Required.
	 */
	public ParmsLock[] locks;

	public ParmsLockDilemmaHandler lockDilemmaHandler;

	@Override
	public void validate(String commandName, Object... path) {
		// The individual ParmsLock entries and lockDilemmaHandler are not validated here.
		ParmValidation.requiredArray(this.locks, commandName, path, "locks");
	}
}
