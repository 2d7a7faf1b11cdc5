/*
 * Describes one lock to release: the workspace, component, versionable and contributor, a flag for
 * the component hierarchy, and an optional source workspace. validate takes only the request name,
 * with no path, so nested validators get just the request name and the field name.
 * contributorItemId is carried but not checked.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsUnlock implements IParameterWrapper {
    public ParmsWorkspace workspace;
    public String componentItemId;
    public boolean unlockComponentHierarchy= false;
    public ParmsVersionable versionable;
    public String contributorItemId;
    public ParmsWorkspace sourceWorkspace;

    public void validate(String requestName) {
            ParmValidation.requiredValue(workspace, requestName, "workspace");
            workspace.validate(requestName, "workspace");
            ParmValidation.requiredValue(componentItemId, requestName, "componentItemId");
            ParmValidation.requiredValue(unlockComponentHierarchy, requestName, "unlockComponentHierarchy");
            ParmValidation.requiredValue(versionable, requestName, "versionable");
            versionable.validate(requestName, "versionable");
            // sourceWorkspace is optional and is validated only when it is supplied.
            if (sourceWorkspace != null) {
                sourceWorkspace.validate(requestName, "sourceWorkspace");
            }
    }

}
