/*
 * Carries a repository URI and a list of OSLC link URIs to preview. validate checks the URI, then
 * the array, then each element of it in turn.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsOslcLinkPreview implements IValidatingParameterWrapper
{
    public String repositoryUri;
    public String[] oslcUris;
    
    public ParmsOslcLinkPreview()
    {
    }
    
    /**
     * The varargs array is stored as given, not copied, so calling with only a URI leaves oslcUris
     * as an empty array.
     */
    public ParmsOslcLinkPreview(String uri, String ...linkUris)
    {
    	repositoryUri = uri;
    	oslcUris = linkUris;
    }

    @Override
    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(repositoryUri, requestName, parameterName);
        ParmValidation.requiredArray(oslcUris, requestName, parameterName, "oslcUris");
        for (int i = 0; i < oslcUris.length; ++i)
        {
            ParmValidation.requiredValue(oslcUris[i], requestName, parameterName);
        }
    }

}
