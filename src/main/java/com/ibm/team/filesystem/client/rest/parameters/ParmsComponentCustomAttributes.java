package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsComponentCustomAttributes implements IValidatingParameterWrapper
{
    // required
    /**
     * The component whose custom property is to be set
     */
    public String componentUuid;
    
    public String repositoryUrl;
    
    /**
     * Properties to be set
     */
    public ParmsProperty[] setCustomAttrs;
    
    /**
     * Properties to be unset - value is ignored
     */
    public String[] unsetCustomAttrs;
    

    /**
     * Only the component and the repository are required. Either or both attribute arrays may be
     * null.
     */
    @Override
    public void validate(String requestName, Object... path)
    { 
        ParmValidation.requiredValue(componentUuid, requestName, path, "component");
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "component");
    }

}
