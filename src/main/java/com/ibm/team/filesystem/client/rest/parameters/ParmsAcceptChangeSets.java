/*
 * Pairs a workspace with an array of ParmsChangeSet. validate checks and validates the workspace
 * and requires the array, but it does not call validate on the individual ParmsChangeSet entries.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsAcceptChangeSets implements IParameterWrapper
{
    public ParmsWorkspace workspace;
    public ParmsChangeSet[] changeSets;

    public void validate(String requestName, Object... parameterName)
    {
        //Workspace
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");//$NON-NLS-1$
        workspace.validate(requestName, parameterName, "workspace");//$NON-NLS-1$

        //ChangeSets
        ParmValidation.requiredArray(changeSets, requestName, parameterName, "changeSets");//$NON-NLS-1$

    }
}
