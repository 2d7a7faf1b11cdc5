package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifies a set of components within a workspace
 */
public final class ParmsComponentTarget implements IValidatingParameterWrapper
{
    /**
     * The workspace from which to capture component uuids and to which completed actions will be pushed
     */
    public ParmsWorkspace activeWorkspace;
    
    /**
     * The items ids of the components whose current changes are to be pushed out
     */
    public String[] activeComponentItemIds;

    /**
     * The workspace to which to push the changes from the selected components - optional, active workspace if null
     */
    public ParmsWorkspace targetWorkspace;

    /**
     * targetWorkspace is optional. When null, the active workspace is the target.
     */
    @Override
    public void validate(String requestName, Object... path)
    {
        ParmValidation.requiredValue(activeWorkspace, requestName, path, "activeWorkspace");
        activeWorkspace.validate(requestName, path, "activeWorkspace");
        // The ids are required because getComponents reads them without a null check.
        ParmValidation.requiredArray(activeComponentItemIds, requestName, path, "activeComponentItemIds");
        if (targetWorkspace != null)
        {
            targetWorkspace.validate(requestName, path, "targetWorkspace");
        }
    }
    
    /**
     * Builds one handle per id, in input order, against the active workspace's repository.
     * Duplicate ids give duplicate handles. A malformed id fails in UUID.valueOf.
     */
    public List<IComponentHandle> getComponents() throws TeamRepositoryException
    {
        // convert item ids
        List<IComponentHandle> components = new ArrayList<IComponentHandle>(activeComponentItemIds.length);
        ITeamRepository repo = CommonUtil.getTeamRepository(activeWorkspace.repositoryUrl);
        for (String componentItemId : activeComponentItemIds)
        {
            IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
            components.add(component);
        }
        return components;
    }
}
