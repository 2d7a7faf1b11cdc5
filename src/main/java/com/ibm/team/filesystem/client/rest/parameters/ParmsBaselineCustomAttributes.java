/*
 * Pairs a baseline with custom attributes to set, given as properties, and names of attributes to
 * unset. validate requires and validates the baseline but leaves both attribute arrays unchecked,
 * so either may be null or empty.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsBaselineCustomAttributes implements IValidatingParameterWrapper
{
    public ParmsBaseline baseline;
    public ParmsProperty[] setCustomAttrs;
    public String[] unsetCustomAttrs;

    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(baseline, requestName, path, "baseline"); //$NON-NLS-1$
        // Custom attributes to set or unset are optional
        baseline.validate(requestName, path, "baseline"); //$NON-NLS-1$
    }
}
