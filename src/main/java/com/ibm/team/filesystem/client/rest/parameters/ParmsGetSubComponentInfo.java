package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetSubComponentInfo implements IValidatingParameterWrapper {
    public String repositoryUrl;

    public String itemId;

    public String initialStateId;

    public String finalStateId;

    /**
     * validate that all the require parameters are supplied in the correct combinations.
     * 
     * @param requestName
     * @param path
     */
    public void validate(String requestName, Object... path) {
        // Only repositoryUrl and itemId are required. initialStateId and finalStateId may be null
        // and are not checked here.
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");
        ParmValidation.requiredValue(itemId, requestName, path, "itemId");
    }
}
