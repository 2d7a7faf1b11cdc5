/*
 * Carries resource paths for an incoming-links properties request, plus an optional gcContext
 * string that validate leaves alone. validate checks the array and rewrites each path in place
 * with what validCanonicalPath returns.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsResourceIncomingLinksProperties implements IValidatingParameterWrapper {

    public String gcContext;
    public String[] fullResourcePaths;

    public ParmsResourceIncomingLinksProperties() {

    }

    public ParmsResourceIncomingLinksProperties(String... fullResourcePaths) {
        this.fullResourcePaths = fullResourcePaths;
    }

    @Override
    public void validate(String path, Object... parms) {

        ParmValidation.requiredArray(fullResourcePaths, path, parms, "fullResourcePaths");

        // Each element is overwritten, so after validate callers see the returned form of every
        // path.
        for (int i = 0; i < fullResourcePaths.length; i++) {
            fullResourcePaths[i] = ParmValidation.validCanonicalPath(fullResourcePaths[i], path, parms, "fullResourcePaths", i);
        }
    }
}
