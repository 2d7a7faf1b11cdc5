/*
 * Describes a conflict to resolve: the component and versionable item ids, a kind, and a conflict
 * type that applies only to the "conflict" kind. validate requires both ids and restricts kind to
 * conflict, autoresolve or incidental. It then either requires a listed conflict type or rejects
 * any supplied one.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsConflictsToResolve implements IParameterWrapper
{
    public String componentItemId;
    public String versionableItemId;
    public String kind;
    public String conflictType;

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
        ParmValidation.requiredValue(versionableItemId, requestName, parameterName, "versionableItemId");
        ParmValidation.inEnum(kind, requestName, new String[]{"conflict","autoresolve","incidental"}, parameterName, "kind");
        // Reached once kind has passed the enum check; for example, kind "autoresolve" with
        // conflictType "add_add" throws in the branch below.
        if (kind.equals("conflict"))
        {
            ParmValidation.inEnum(conflictType, requestName, new String[]{"add_add","add_delete","delete_add","delete_modify","delete_move",
                                                                              "move_move","move_add","move_delete","modify_modify","modify_delete","unknown"}, parameterName, "conflictType");
        }
        else if (conflictType != null)
        {
            throw new IllegalArgumentException(ParmValidation.getParameterName(parameterName, "conflictType") + " should only be supplied when the kind is " + "conflict");
        }
    }
}
