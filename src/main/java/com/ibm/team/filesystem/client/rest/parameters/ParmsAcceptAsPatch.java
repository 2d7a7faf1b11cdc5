/*
 * Parameters naming change sets in one repository, with reverse and merge flags and an optional
 * nested context.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsAcceptAsPatch implements IValidatingParameterWrapper
{
    public String repositoryUrl;
    public String[] changeSetItemIds;
    public Boolean reverse;
    public Boolean merge;
    public ParmsContext context;

    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl");//$NON-NLS-1$
        ParmValidation.requiredArray(changeSetItemIds, requestName, path, "changeSetItemIds");//$NON-NLS-1$
        
        // validate also normalizes: a null reverse or merge becomes Boolean.FALSE, so code reading
        // them after validation can unbox without a null check.
        if (reverse == null) {
            reverse = Boolean.FALSE;
        }
        
        if (merge == null) {
            merge = Boolean.FALSE;
        }

        if(context != null)
        {
            context.validate(requestName, path, "context");//$NON-NLS-1$
        }
    }
}
