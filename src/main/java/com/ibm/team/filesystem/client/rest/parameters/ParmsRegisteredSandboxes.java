/*
 * Carries one computeFully flag for a registered-sandboxes request; validate has nothing to check.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsRegisteredSandboxes implements IValidatingParameterWrapper {
	public ParmsRegisteredSandboxes() {}
	public ParmsRegisteredSandboxes(boolean computeFully) {
		this.computeFully = computeFully;
	}
	
	/**
	 * False by default, as with the no-argument constructor.
	 */
	public boolean computeFully;

	@Override
	public void validate(String operation, Object... parameterName) {
		//this is intentionally left blank
	}
}
