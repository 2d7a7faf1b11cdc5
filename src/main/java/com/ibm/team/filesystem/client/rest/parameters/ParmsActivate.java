/*
 * Wraps an array of workspaces and validates each one, so that every element is checked on its
 * own.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsActivate implements IValidatingParameterWrapper
{
    public ParmsWorkspace[] workspaces;

    /**
     * For JSON
     */
    public ParmsActivate()
    {

    }

    /**
     * Called with no arguments, this sets workspaces to an empty array rather than null.
     */
    public ParmsActivate(ParmsWorkspace... workspaces)
    {
        this.workspaces = workspaces;
    }

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(workspaces, requestName, parameterName, "workspaces"); //$NON-NLS-1$
        // Each element is checked and then validated with its index appended to the path; for
        // example, the third entry is reported under "workspaces", 2.
        for(int i = 0; i < workspaces.length; i++)
        {
            ParmValidation.requiredValue(workspaces[i], requestName, parameterName, "workspaces", i); //$NON-NLS-1$
            workspaces[i].validate(requestName, parameterName, "workspaces", i); //$NON-NLS-1$
        }
    }
}
