/*
 * Holds the Eclipse workspace paths that a REST request asks to resolve; validate requires the
 * pathsToResolve array to be supplied.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsEclipseWorkspacePaths implements IParameterWrapper {

    public String[] pathsToResolve;
    
    public void validate(final String requestName) {
        ParmValidation.requiredArray(pathsToResolve, requestName, "pathsToResolve");
    }

}
