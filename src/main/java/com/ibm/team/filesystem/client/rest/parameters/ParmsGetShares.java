/*
 * Parameters for listing shares under a sandbox path, optionally limited to a workspace and then
 * to a component in it. validate requires the path and checks that it is canonical, and checks the
 * workspace when one is given.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public class ParmsGetShares implements IValidatingParameterWrapper {
    public String sandboxPath;
    public ParmsWorkspace workspace;
    public String componentItemId;
    
    @Override
    public void validate(String opName, Object... path) {
        ParmValidation.requiredValue(sandboxPath, opName, path, "sandboxPath"); //$NON-NLS-1$
        ParmValidation.validCanonicalPath(sandboxPath, opName, path, "sandboxPath"); //$NON-NLS-1$
        // A component id needs a workspace; a workspace alone, or neither, is accepted.
        if(workspace == null && componentItemId != null) {
            throw new IllegalArgumentException("A workspace is required if a componentItemId is provided"); //$NON-NLS-1$
        }
        if(workspace != null) {
            workspace.validate(opName, path, "workspace"); //$NON-NLS-1$
        }
    }
}
