/*
 * Lists paths to resolve to sandboxes, with a flag to include non-registered ones. validate checks
 * the array and replaces each entry with what validCanonicalPath returns.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsSandboxPaths implements IValidatingParameterWrapper {
    public boolean includeNonRegisteredSandboxes;
    public String[] pathsToResolve;

    @Override
    public void validate(String path, Object... parms) {
        ParmValidation.requiredArray(pathsToResolve, path, parms, "pathsToResolve");
        for (int i = 0; i < pathsToResolve.length; i++) {
            // The element is overwritten in place, so the caller's array holds the returned values
            // afterward.
            pathsToResolve[i] = ParmValidation.validCanonicalPath(pathsToResolve[i], path, parms, "pathsToResolve");
        }
    }
}
