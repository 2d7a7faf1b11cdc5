/*
 * Carries resource paths and a computeFully flag. validate checks the paths and rewrites them in
 * place, then fills in the flag when it is missing.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsResourceProperties implements IValidatingParameterWrapper {
    public String[] fullResourcePaths;
    public Boolean computeFully;

    public ParmsResourceProperties() {
    }

    /**
     * The primitive argument is boxed on assignment, so this constructor never leaves computeFully
     * null.
     */
    public ParmsResourceProperties(boolean computeFully, String... fullResourcePaths) {
        this.computeFully = computeFully;
        this.fullResourcePaths = fullResourcePaths;
    }

    @Override
    public void validate(String path, Object... parms) {

        ParmValidation.requiredArray(fullResourcePaths, path, parms, "fullResourcePaths");

        for (int i = 0; i < fullResourcePaths.length; i++) {
            fullResourcePaths[i] = ParmValidation.validCanonicalPath(fullResourcePaths[i], path, parms, "fullResourcePaths", i);
        }
        // A request that omits computeFully ends up with Boolean.FALSE, so code reading it after
        // validate can unbox it without a null check.
        if (computeFully == null) {
            computeFully = Boolean.FALSE;
        }
        
    }
}
