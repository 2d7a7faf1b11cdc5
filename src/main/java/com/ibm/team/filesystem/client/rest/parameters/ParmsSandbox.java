/*
 * Names a single sandbox by path. validate requires the path and replaces it with the value
 * returned by validCanonicalPath, so later readers get the checked path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsSandbox implements IValidatingParameterWrapper {
    public String sandboxPath;

    @Override
    public void validate(String path, Object... parms) {
        ParmValidation.requiredValue(sandboxPath, path, parms, "sandboxPath");
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, path, parms, "sandboxPath");
    }
}
