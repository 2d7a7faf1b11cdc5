/*
 * Carries the repository URL and change set item ids needed to start OpenCE, and validate checks
 * that both are supplied before the request is used.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 *  Parameters to get the info for initiating OpenCE.  
 */
public final class ParmsOpenCE implements IValidatingParameterWrapper
{
    
    public String[] changeSetItemIds;
    
    public String repositoryUrl;
    
    @Override
    public void validate(String requestName, Object... path)
    {
    	ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");
    	// This is checked with requiredArray rather than requiredValue because the field is an
    	// array.
    	ParmValidation.requiredArray(changeSetItemIds, requestName, path, "changeSetItemIds");
    }
}
