/*
 * Names a workspace and the item ids of change sets to complete, with an optional dilemma handler.
 * validate requires the workspace, validates it and requires the id array. getChangeSetHandles
 * then turns the ids into change set handles in the workspace's repository.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

public final class ParmsCompleteChangeSets implements IValidatingParameterWrapper
{
    public ParmsWorkspace workspace;
    public String[] changeSetItemIds;
    public ParmsCloseChangeSetsDilemmaHandler closeChangeSetsDilemmaHandler;
    
    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");
        workspace.validate(requestName, path, "workspace");
        ParmValidation.requiredArray(changeSetItemIds, requestName, path, "changeSetItemIds");
    }
    
    @SuppressWarnings("unchecked")
    public List<IChangeSetHandle> getChangeSetHandles()
    {
        // Expects validate to have run, since a null workspace would throw here. The cast is
        // unchecked; the handles are created with the change set item type.
        return (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, workspace.repositoryUrl, changeSetItemIds);
    }
}
