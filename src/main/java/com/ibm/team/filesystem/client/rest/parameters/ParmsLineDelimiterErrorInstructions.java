/*
 * Names one file inside a sandbox and whether to force consistent line delimiters in it; validate
 * canonicalizes both paths in place.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsLineDelimiterErrorInstructions implements IParameterWrapper {
    public String sandboxPath;
    public String filePath;
    public Boolean forceConsistentDelimiters;

    public void validate(String requestName, Object ... parameterName) {
        ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
        // Canonicalized first because filePath is resolved relative to the rewritten sandbox path.
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");
        ParmValidation.requiredValue(filePath, requestName, parameterName, "filePath");
        filePath = ParmValidation.validRelativeCanonicalPath(sandboxPath, filePath, requestName, parameterName, "filePath");
        // This field is a Boolean rather than a boolean, so a missing value is caught here.
        ParmValidation.requiredValue(forceConsistentDelimiters, requestName, parameterName, "forceConsistentDelimiters");
    }

} // end of ParmsLineDelimiterErrorInstructions class
