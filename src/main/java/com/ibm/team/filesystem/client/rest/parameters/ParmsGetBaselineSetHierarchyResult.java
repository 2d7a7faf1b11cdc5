package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameter Wrapper class to hold a reference to a baseline set and get the hierarchy of baseline sets beneath that.
 */
public class ParmsGetBaselineSetHierarchyResult implements IValidatingParameterWrapper {

    public String repositoryUrl;
    public String baselineSetItemId;

    @Override
    public void validate(String requestName, Object... parameterName) {
        // Both fields are required. This request has no optional parameters.
        ParmValidation.requiredValue(repositoryUrl, requestName, parameterName, "repositoryUrl");
        ParmValidation.requiredValue(baselineSetItemId, requestName, parameterName, "baselineSetItemId");
    }

}
