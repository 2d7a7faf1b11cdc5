/*
 * Names one conflicted item by component item id and versionable item id; validate requires both.
 * The two-argument constructor stores its second argument as the versionable id. The no-argument
 * constructor leaves both fields null for later assignment.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ParmsConflictedItemToResolve implements IParameterWrapper
{
    public String componentItemId;
    public String versionableItemId;
    
    public ParmsConflictedItemToResolve()
    {
        
    }
    
    public ParmsConflictedItemToResolve(String componentItemId, String conflictedItemId)
    {
        this.componentItemId = componentItemId;
        this.versionableItemId = conflictedItemId;
    }

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
        ParmValidation.requiredValue(versionableItemId, requestName, parameterName, "versionableItemId");
    }

}
