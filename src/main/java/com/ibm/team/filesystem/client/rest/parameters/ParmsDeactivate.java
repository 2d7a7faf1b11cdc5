/*
 * Lists workspaces to deactivate; validate requires the array and every entry, then runs each
 * workspace's own checks with "workspaces" and its index.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsDeactivate implements IValidatingParameterWrapper
{
    public ParmsWorkspace[] workspaces;

    @Override
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(workspaces, requestName, objects, "workspaces");
        for (int i = 0; i < workspaces.length; i++) {
            // Entries are checked before the call below, which would otherwise dereference a null.
            ParmValidation.requiredValue(workspaces[i], requestName, objects, "workspaces", i);
            workspaces[i].validate(requestName, objects, "workspaces", i);
        }
    }
}
