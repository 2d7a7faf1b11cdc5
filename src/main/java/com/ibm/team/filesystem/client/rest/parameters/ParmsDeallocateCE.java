/*
 * Carries one input id for a deallocate request; validate only requires that inputID be set, and
 * the one-argument constructor fills it directly.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsDeallocateCE implements IValidatingParameterWrapper
{
    public String inputID;
    
    public ParmsDeallocateCE(){}
    
    public ParmsDeallocateCE(String id){
        inputID = id;
    }
    
    @Override
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(inputID, requestName, objects, "inputID");
    }
}
