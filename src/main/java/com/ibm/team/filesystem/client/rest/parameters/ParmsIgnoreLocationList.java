/*
 * Carries a sandbox root and paths within it for a request on ignore locations, with a flag for
 * recursing into subdirectories. Validation rewrites the root and the paths into canonical form in
 * place.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsIgnoreLocationList implements IValidatingParameterWrapper {
    
    public String sandboxRoot;
    public String[] paths;
    public boolean recurseIntoSubdirectories;

    public ParmsIgnoreLocationList() {
        // default constructor
    }
    
    /**
     * The varargs paths array is stored as passed.
     */
    public ParmsIgnoreLocationList(boolean recurseIntoSubdirectories, String sandboxRoot, String ... paths) {
        this.sandboxRoot = sandboxRoot;
        this.paths = paths;
        this.recurseIntoSubdirectories = recurseIntoSubdirectories;
    }
    
    @Override
    public void validate(String requestName, Object ... parameterName) {
        ParmValidation.requiredValue(sandboxRoot, requestName, parameterName, "sandboxRoot");
        // The root is canonicalized before the paths because the paths are resolved relative to
        // this rewritten root.
        sandboxRoot = ParmValidation.validCanonicalPath(sandboxRoot, requestName, parameterName, "sandboxRoot");
        ParmValidation.requiredArray(paths, requestName, parameterName, "paths");
        paths = ParmValidation.validRelativeCanonicalPaths(sandboxRoot, paths, requestName, parameterName, "paths");
    }

} // end of ParmsIgnoreLocationList class
