package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameter Wrapper class to hold the fullResourcePath that represents a isolated path to the item with respect to the topmost project,
 * and the combination of location and server.
 */
public class ParmsGetLinkTypes implements IValidatingParameterWrapper {

    public String fullResourcePath;

    /**
     * Constructor for javabean compatibility
     */
    public ParmsGetLinkTypes() {

    }

    @Override
    public void validate(String requestName, Object... parameterName) {
        // Null is rejected first, so validCanonicalPath always receives a string. The path must be
        // present and canonical.
        ParmValidation.requiredNonNull(fullResourcePath, requestName, parameterName, "fullResourcePath");

        ParmValidation.validCanonicalPath(fullResourcePath, requestName, parameterName, "fullResourcePath");

        ParmValidation.requiredValue(fullResourcePath, requestName, parameterName, "fullResourcePath");

    }
}
