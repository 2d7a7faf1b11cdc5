/*
 * Request parameters for one repository: its URL, a project area item id and an array of link type
 * ids. validate hands the URL and project area id to requiredValue and the link type ids to
 * requiredArray.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsAssociateFileInfo implements IValidatingParameterWrapper
{
    public String   repositoryUrl;
    public String    projectAreaItemId;
    public String[]  linkTypeIds;

    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(repositoryUrl, requestName, path, "repositoryUrl"); //$NON-NLS-1$
        ParmValidation.requiredValue(projectAreaItemId, requestName, "projectAreaItemId"); //$NON-NLS-1$
        ParmValidation.requiredArray(linkTypeIds, requestName, "linkTypeIds"); //$NON-NLS-1$
    }
}
