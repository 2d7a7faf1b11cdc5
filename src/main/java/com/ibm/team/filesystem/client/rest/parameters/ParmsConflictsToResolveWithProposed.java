/*
 * Describes a conflict to resolve like the plain conflict parameters, plus an optional proposed
 * new parent folder and name. For the "conflict" kind, validate requires a listed conflict type
 * and treats parent and name as a pair, where a non-empty value for one requires the other. For
 * the other kinds, any conflict type, parent or name is rejected.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public final class ParmsConflictsToResolveWithProposed implements IParameterWrapper
{
    public String componentItemId;
    public String versionableItemId;
    public String kind;
    public String conflictType;
    public String newParentFolderItemId;
    public String newName;
    

    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
        ParmValidation.requiredValue(versionableItemId, requestName, parameterName, "versionableItemId");
        ParmValidation.inEnum(kind, requestName, new String[]{"conflict","autoresolve","incidental"}, parameterName, "kind");
        if (kind.equals("conflict"))
        {
            ParmValidation.inEnum(conflictType, requestName, new String[]{"add_add","add_delete","delete_add","delete_modify","delete_move",
                                                                              "move_move","move_add","move_delete","modify_modify","modify_delete","unknown"}, parameterName, "conflictType");
            // Empty strings count as not supplied: newParentFolderItemId "" with newName null
            // passes both checks.
            if (newParentFolderItemId != null && newParentFolderItemId.length() > 0)
            {
                ParmValidation.requiredValue(newName, requestName, parameterName, "newName");
            }
            if (newName != null && newName.length() > 0)
            {
                ParmValidation.requiredValue(newParentFolderItemId, requestName, parameterName, "newParentFolderItemId");
            }
        }
        else 
        {
            if (conflictType != null)
            {
                throw new IllegalArgumentException(ParmValidation.getParameterName(parameterName, "conflictType") + " should only be supplied when the kind is " + "conflict");
            }
            // Unlike the conflict branch, this test is based on null, so even an empty newName is
            // rejected for the autoresolve and incidental kinds.
            if (newParentFolderItemId != null || newName != null)
            {
                throw new IllegalArgumentException("New parentage can only be supplied for conflicts");
            }
        }
    }
}
