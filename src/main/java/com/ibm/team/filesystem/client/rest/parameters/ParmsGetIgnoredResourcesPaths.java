/*
 * Parameters for listing ignored resources under a sandbox: a depth, the sandbox root and the
 * roots to search. validate checks the depth, replaces sandboxRoot with its canonical form, and
 * then replaces roots with paths checked against that canonical root.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsGetIgnoredResourcesPaths implements IValidatingParameterWrapper {

    public int depth;
    public String sandboxRoot;
    public String[] roots;
 
    public ParmsGetIgnoredResourcesPaths() {
    }
    
    /**
     * Varargs lets callers pass roots one by one; the array is stored as given until validate
     * replaces it.
     */
    public ParmsGetIgnoredResourcesPaths(int depth, String sandboxRoot, String ... roots) {
        this.sandboxRoot = sandboxRoot;
        this.depth = depth;
        this.roots = roots;
    }

    @Override
    public void validate(String requestName, Object... path) {
        // Accepts zero and up, or -1; for example -1 and 0 pass while -2 throws.
        if (depth<0 && depth!=-1) {
            throw new IllegalArgumentException("depth must be positive or -1, not "+depth); //$NON-NLS-1$ 
        }
        
        ParmValidation.requiredValue(sandboxRoot, requestName, path, "sandboxRoot"); //$NON-NLS-1$
        this.sandboxRoot = ParmValidation.validCanonicalPath(sandboxRoot, requestName, path, "sandboxRoot"); //$NON-NLS-1$
         
        ParmValidation.requiredArray(roots, requestName, "roots"); //$NON-NLS-1$
        // Must follow the sandboxRoot canonicalisation above, because roots are checked against
        // the canonical root, not the caller's form.
        this.roots = ParmValidation.validRelativeCanonicalPaths(this.sandboxRoot, roots, requestName, path, "roots"); //$NON-NLS-1$
    }

}
