/*
 * Names the folders, files and symbolic links of one workspace component to load into a sandbox,
 * optionally under a relative load path. Items travel as UUID strings, and after validation the
 * getter methods turn them into item handles using the workspace's repository URL. The sandbox
 * path is canonicalized before the relative load path because the latter is resolved against it.
 * The getters rely on workspace being set, which validate requires.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;

import java.util.List;

public final class ParmsLoadComponentVersionables implements IParameterWrapper {

    public ParmsLoadComponentVersionables() {
    }

    public String sandboxPath;
    public String relativeLoadPath;
    
    public ParmsWorkspace workspace;
    public String componentItemId;
    public String[] folderItemIds;
    public String[] fileItemIds;
    public String[] symbolicLinkItemIds;

    public void validate(String requestName, Object ... parameterName) {
        ParmValidation.requiredValue(sandboxPath, requestName, parameterName, "sandboxPath");
        sandboxPath = ParmValidation.validCanonicalPath(sandboxPath, requestName, parameterName, "sandboxPath");

        // A null, empty or whitespace-only load path is left unchanged and unchecked; any other
        // value is rewritten as a canonical path relative to the sandbox.
        if (relativeLoadPath != null && relativeLoadPath.trim().length() > 0) {
            relativeLoadPath = ParmValidation.validRelativeCanonicalPath(sandboxPath, relativeLoadPath, requestName, parameterName, "relativeLoadPath");
        }

        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        workspace.validate(requestName, parameterName, "workspace");

        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");

        // Each item id array is optional; requiredArray runs only on arrays that are present, so
        // an omitted kind of item passes.
        if (folderItemIds != null) {
            ParmValidation.requiredArray(folderItemIds, requestName, parameterName, "folderItemIds");
        }

        if (fileItemIds != null) {
            ParmValidation.requiredArray(fileItemIds, requestName, parameterName, "fileItemIds");
        }

        if (symbolicLinkItemIds != null) {
            ParmValidation.requiredArray(symbolicLinkItemIds, requestName, parameterName, "symbolicLinkItemIds");
        }
    }

    /**
     * Builds folder handles from folderItemIds through CommonUtil.createHandles; the cast to the
     * typed list relies on createHandles producing handles of IFolder.ITEM_TYPE.
     */
    public List<IFolderHandle> getFolderHandles() {
        return (List<IFolderHandle>) CommonUtil.createHandles(IFolder.ITEM_TYPE, workspace.repositoryUrl, folderItemIds);
    }

    public List<IFileItemHandle> getFileItemHandles() {
        return (List<IFileItemHandle>) CommonUtil.createHandles(IFileItem.ITEM_TYPE, workspace.repositoryUrl, fileItemIds);
    }

    public List<ISymbolicLinkHandle> getSymbolicLinkHandles() {
        return (List<ISymbolicLinkHandle>) CommonUtil.createHandles(ISymbolicLink.ITEM_TYPE, workspace.repositoryUrl, symbolicLinkItemIds);
    }

    /**
     * Looks up the repository by the workspace URL, then creates a handle of the component item
     * type for componentItemId in that repository, with UUID.valueOf parsing the id string.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException{
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);     
        return (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
    }
    
} // end of ParmsLoadComponentVersionables class
