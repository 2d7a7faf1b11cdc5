package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for describing a view same section
 */
public final class ParmsSyncSameOccurrences implements IValidatingParameterWrapper {
    
    /**
     * The id of the section to describe (must be a same section)
     */
    public Integer id;

    @Override
    public void validate(String type, Object... path) {
        // id is the only field; it must be present.
        ParmValidation.requiredValue(id, type, path, "id"); //$NON-NLS-1$
    }
}
