/*
 * Carries one move of a source path to a dest path inside a sandbox, and normalizes all three
 * paths while validating.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsMoveResource implements IParameterWrapper {
	/**
	 * the sandbox path for source and dest
	 */
	public String sandboxPath;
	/**
	 * the path to the source
	 */
	public String source;
	/**
	 * the path to the target
	 */
	public String dest;
	/**
	 * Constructor for ParmsMoveResource
	 */
	public ParmsMoveResource() {
	}
	/**
	 * Constructor for ParmsMoveResource
	 */
	public ParmsMoveResource(String sandbox, String source, String dest) {
		this.sandboxPath = sandbox;
		this.source = source;
		this.dest = dest;
	}
	
	public void validate(String errorPrefix, Object... paramName) {
		ParmValidation.requiredValue(this.sandboxPath, errorPrefix, paramName, "sandboxPath");
		// sandboxPath must be present and canonical before source and dest are handled, because
		// both are resolved against it. Each field is replaced with the value returned for it.
		this.sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, errorPrefix, paramName, "sandboxPath");
		this.source = ParmValidation.validRelativeCanonicalPath(this.sandboxPath, source, errorPrefix, paramName, "source");
		this.dest = ParmValidation.validRelativeCanonicalPath(this.sandboxPath, dest, errorPrefix, paramName, "dest");
		// The presence checks run on the values returned by the path conversions, not on the raw
		// input.
		ParmValidation.requiredValue(this.source, errorPrefix, paramName, "source");
		ParmValidation.requiredValue(this.dest, errorPrefix, paramName, "dest");
	}
}
