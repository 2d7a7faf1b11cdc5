package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for a request to operate on any number of sandboxes
 */
public class ParmsSandboxes implements IValidatingParameterWrapper {

	/**
	 * <p>
	 * List of paths of the sandboxes to operate on, which must be canonical (that is, the path cannot contain references
	 * to current or parent directories - '.' or '..').
	 * </p>
	 * <p>
	 * Canonical path examples:
	 * </p>
	 * <ul>
	 * <li>C:/sandbox/mySandbox</li>
	 * <li>/home/myuser/myworkarea/mysandbox/</li>
	 * </ul>
	 * <p>
	 * Non-canonical path examples:
	 * </p>
	 * <ul>
	 * <li>C:/sandbox/myothersandbox/../mySandbox</li>
	 * <li>/home/myuser/myworkarea/mysandbox/./</li>
	 * <li>../mysandbox</li>
	 * </ul>
	 */
	public String[] sandboxPaths;

	/**
	 * No-arg constructor leaves sandboxPaths null, so validate rejects the instance until the
	 * array is set.
	 */
	public ParmsSandboxes() {
	}

	/**
	 * The varargs array is stored as given; with no arguments it is an empty array, not null.
	 */
	public ParmsSandboxes(String... path) {
		this.sandboxPaths = path;
	}

	@Override
	public void validate(String type, Object... parameterName) {
		// Checked first because the loop below dereferences sandboxPaths and would otherwise fail
		// on null.
		ParmValidation.requiredArray(sandboxPaths, type, parameterName, "sandboxPaths"); //$NON-NLS-1$
		for (int i = 0; i < sandboxPaths.length; i++) {
			// Each entry is replaced with the value validCanonicalPath returns, so callers see the
			// checked form after validate.
			sandboxPaths[i] = ParmValidation.validCanonicalPath(sandboxPaths[i], type, parameterName, "sandboxPaths", i); //$NON-NLS-1$
		}
	}
}
