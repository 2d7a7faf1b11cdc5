/*
 * Bundles a list of component add, remove or replace changes with optional dilemma handlers,
 * out-of-sync instructions, a pre-operation refresh setting and a hierarchical flag. validate
 * checks each handler that is present under its own field name. It requires the components array
 * and every entry, validating each entry with its index appended to the path.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * A request to add, remove or replace components
 */
public class ParmsConfigurationChanges implements IValidatingParameterWrapper
{    

    public ParmsWorkspaceUpdateDilemmaHandler workspaceUpdateDilemmaHandler;

    public ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler;
    
    public ParmsOutOfSyncInstructions outOfSyncInstructions;
    
    public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

    public ParmsUpdateDilemmaHandler updateDilemmaHandler;

    public ParmsPreOperationRefresh preoperationRefresh;

    public ParmsComponentChange[] components;

    public boolean hierarchicalOperation;

    @Override
    public void validate(String requestName, Object... parameterName)
    {
        if (pendingChangesDilemmaHandler != null)
        {
            pendingChangesDilemmaHandler.validate(requestName, parameterName, "pendingChangesDilemmaHandler");
        }
        if (workspaceUpdateDilemmaHandler != null)
        {
            workspaceUpdateDilemmaHandler.validate(requestName, parameterName, "workspaceUpdateDilemmaHandler");
        }
        if (outOfSyncInstructions != null)
        {
            outOfSyncInstructions.validate(requestName, parameterName, "outOfSyncInstructions");
        }
        if (updateDilemmaHandler != null)
        {
            updateDilemmaHandler.validate(requestName, parameterName, "updateDilemmaHandler");
        }
        // The components array is the only required member; a null array stops validation here,
        // before the loop would dereference it.
        ParmValidation.requiredValue(components, requestName, parameterName, "components");
        for (int i = 0; i < components.length; i++)
        {
            // Each entry is checked for null before its own validate is called, so a null entry is
            // reported with its index instead of causing a NullPointerException.
            ParmValidation.requiredValue(components[i], requestName, parameterName, "components", i);
            components[i].validate(requestName, parameterName, "components", i);
        }
        // The sandbox and refresh handlers are checked after the components, so an error in a
        // component is reported first.
        if (sandboxUpdateDilemmaHandler != null)
        {
            sandboxUpdateDilemmaHandler.validate(requestName, parameterName, "sandboxUpdateDilemmaHandler");
        }
        if (preoperationRefresh != null)
        {
            preoperationRefresh.validate(requestName, parameterName, "preoperationRefresh");
        }
    }
}
