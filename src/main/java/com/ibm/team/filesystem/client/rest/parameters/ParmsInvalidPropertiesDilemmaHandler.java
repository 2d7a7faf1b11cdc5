/*
 * Holds the general instruction for handling invalid properties during a request; validation fills
 * in a default and restricts it to one of three values.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsInvalidPropertiesDilemmaHandler implements IValidatingParameterWrapper {

    public String generalInstruction;
    
    @Override
    public void validate(String requestName, Object ... parameterName) {
        // An absent instruction becomes "fail", so callers that omit it get failure behaviour.
        if (generalInstruction == null) {
            generalInstruction = "fail";
        }
        ParmValidation.inEnum(generalInstruction, requestName, new String[] {"continue", "cancel", "fail"}, parameterName, "generalInstruction");
    }

} // end of ParmsInvalidPropertiesDilemmaHandler class
