/*
 * Validates an update to a baseline. The baseline reference is required and validated, and at
 * least one of name, comment or tags must be non-null, otherwise an IllegalArgumentException is
 * thrown.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsUpdateBaseline implements IValidatingParameterWrapper {

    public ParmsBaseline baseline;
    public String name;
    public String comment;
    public String tags;

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(baseline, requestName, path, "baseline");	    
        baseline.validate(requestName, path, "baseline");
        // Empty strings count as supplied here; only null is treated as absent.
        if (name == null && comment == null && tags == null)
            throw new IllegalArgumentException(NLS.bind("Atleast 1 of {0}, {1} or {2} must be supplied in {3} request", "name", new Object[] {"comment", "tags", requestName}));
    }
}
