/*
 * Carries resource paths for an outgoing-links properties request. validate checks the array and
 * then replaces every entry with what validCanonicalPath returns.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsResourceOutgoingLinksProperties implements IValidatingParameterWrapper {

    public String[] fullResourcePaths;

    public ParmsResourceOutgoingLinksProperties() {

    }

    /**
     * The varargs array is stored as given, so validate rewrites the elements of the caller's own
     * array.
     */
    public ParmsResourceOutgoingLinksProperties(String... fullResourcePaths) {
        this.fullResourcePaths = fullResourcePaths;
    }

    @Override
    public void validate(String path, Object... parms) {

        ParmValidation.requiredArray(fullResourcePaths, path, parms, "fullResourcePaths");

        for (int i = 0; i < fullResourcePaths.length; i++) {
            fullResourcePaths[i] = ParmValidation.validCanonicalPath(fullResourcePaths[i], path, parms, "fullResourcePaths", i);
        }
    }
}
