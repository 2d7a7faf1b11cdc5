/*
 * Request parameters for one repository: its URL and the item ids of project areas. validate
 * passes the URL to ParmValidation as a required value and the ids as a required array.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsAssociateChangeRequestInfo implements IValidatingParameterWrapper
{

    public String   repositoryUrl;

    public String[] projectAreaItemIds;

    public void validate(String requestName, Object... path)
    {

        ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl"); //$NON-NLS-1$
        ParmValidation.requiredArray(projectAreaItemIds, requestName, "projectAreaItemIds"); //$NON-NLS-1$
    }

}
