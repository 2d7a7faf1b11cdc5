/*
 * Carries one input id for a request; validate only checks that inputID is present under the given
 * path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsInputNameCE implements IValidatingParameterWrapper {
    
    public String inputID;

    @Override
    public void validate(String requestName, Object ... path) {
        ParmValidation.requiredValue(inputID, requestName, path, "inputID");
    }

} // end of ParmsInputNameCE class
