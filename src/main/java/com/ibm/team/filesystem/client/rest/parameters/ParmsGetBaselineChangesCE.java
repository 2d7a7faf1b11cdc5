/*
 * Parameters naming an input by id, a side (incoming or outgoing) and a baseline. validate
 * requires all three values.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetBaselineChangesCE implements IValidatingParameterWrapper {

    public String inputId;
    /**
     * Boxed, so an absent value stays null and validate rejects it, where a primitive would have
     * quietly become false.
     */
    public Boolean incoming;
    public String baselineItemId;

    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(inputId, opName, path, "inputId"); //$NON-NLS-1$
        ParmValidation.requiredValue(incoming, opName, path, "incoming"); //$NON-NLS-1$
        ParmValidation.requiredValue(baselineItemId, opName, path, "baselineItemId"); //$NON-NLS-1$
    }
}
