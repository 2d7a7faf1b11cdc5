/*
 * Validates an update to a baseline set. The baseline set reference is required and validated, and
 * a promotion workspace is validated when present. At least one of comment, name,
 * promotionWorkspace or iteration must be non-null.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.util.NLS;

public final class ParmsUpdateBaselineSet implements IValidatingParameterWrapper {

    public ParmsBaselineSet baselineSet;
    public String name;
    public String comment;
    public ParmsItemHandle iteration;
    public ParmsWorkspace promotionWorkspace;

    @Override
    public void validate(String requestName, Object... path) {
        ParmValidation.requiredValue(baselineSet, requestName, path, "baselineSet");	    
        baselineSet.validate(requestName, path, "baselineSet");
        if (promotionWorkspace != null)
            promotionWorkspace.validate(requestName, path, "promotionWorkspace");
        // The iteration handle counts toward this check but is not itself validated, so a request
        // with only iteration set passes.
        if (comment == null && name == null && promotionWorkspace == null && iteration == null)
            throw new IllegalArgumentException(NLS.bind("Atleast 1 of {0}, {1}, {2}, or {3} must be supplied in {4} request", "comment", new Object[] {"name", "promotionWorkspace", "iteration", requestName}));
    }

}
