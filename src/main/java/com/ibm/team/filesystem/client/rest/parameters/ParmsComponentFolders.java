/*
 * Holds a REST request's parameters naming a workspace, a component and folders in it, and turns
 * their string item ids into repository item handles. Call validate first, because both handle
 * getters read workspace.repositoryUrl and the component getter parses componentItemId.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;

import java.util.List;

public final class ParmsComponentFolders implements IParameterWrapper {
    public ParmsWorkspace workspace;
    public String componentItemId;
    public String [] folderItemIds;
    
    public void validate(final String requestName, Object... parameterName) {
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        // This call dereferences workspace, so its presence check has to come on the line before.
        workspace.validate(requestName, parameterName, "workspace");
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");
    }
    
    /**
     * Builds one folder handle per id in folderItemIds, bound to the workspace's repository URL.
     */
    public List<IFolderHandle> getFolderHandles() {
        return (List<IFolderHandle>) CommonUtil.createHandles(IFolder.ITEM_TYPE, workspace.repositoryUrl, folderItemIds);
    }

    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        // Looks up the repository from the workspace URL, then parses componentItemId as a UUID to
        // create the component handle.
        final ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
    }
}
