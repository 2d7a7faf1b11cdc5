/*
 * Parameters naming an input by id, a side (incoming or outgoing) and a component. validate
 * requires all three values.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsGetChangedComponentCE implements IValidatingParameterWrapper {
    public String inputId;
    public Boolean incoming;
    public String componentItemId;

    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(inputId, opName, path, "inputId"); //$NON-NLS-1$
        ParmValidation.requiredValue(incoming, opName, path, "incoming"); //$NON-NLS-1$
        ParmValidation.requiredValue(componentItemId, opName, path, "componentItemId"); //$NON-NLS-1$
    }
}
