package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Like the folder variant, but files or folders may be moved, each given as a ParmsVersionable.
 */
public class ParmsMoveVersionablesAcrossComponentRequest implements IParameterWrapper {
    /**
     * the workspace holding the parent folders of all of the folders being moved
     */
    public ParmsWorkspace workspace;
    /**
     * The itemId of the source component holding the versionables to be moved
     */
    public String sourceComponentItemId;
    /**
     * the list of versionables to be moved to the target component (folders or files)
     */
    public ParmsVersionable[] versionablesToMove;
    /**
     * the list of component child parent folders in the target component (the moved files/folders will become children of these parents, see {@link #targetComponentItemId}. Element I of these correspond to element I of 
     * versionablesToMove
     */
    public String[] parentFolderItemIds;
    /**
     * the target component
     */
    public String targetComponentItemId;
    /**
     * a comment for source change sets that will be needed to transfer the folder to the target component.
     */
    public String sourceChangeSetComment;
    /**
     * a comment for the target change sets that will be needed to transfer the folder to the target component.
     */
    public String targetChangeSetComment; 
    public IComponentHandle getSourceComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(sourceComponentItemId), null);
    }
    public IComponentHandle getTargetComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(targetComponentItemId), null);
    }
    /**
     * Each handle comes from its ParmsVersionable, not from workspace.repositoryUrl. Order is kept
     * so that index i pairs with parentFolderItemIds[i].
     */
    public IVersionableHandle[] getVersionableHandles() throws TeamRepositoryException {
        IVersionableHandle[] handles = new IVersionableHandle[versionablesToMove.length];
        for (int i=0;i<versionablesToMove.length;i++) {
            handles[i] = versionablesToMove[i].getVersionableHandle();
        }
        return handles;
        
    }
    public IFolderHandle[] getParentFolderHandles() throws TeamRepositoryException {
        return getFolderHandles(parentFolderItemIds);
        
    }
    /**
     * Parents are all resolved in the workspace's repository. An empty id array yields an empty
     * result.
     */
    private IFolderHandle[] getFolderHandles(String[] folderItemIds) throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IFolderHandle[] folderHandles = new IFolderHandle[folderItemIds.length];
        for (int i=0;i<folderItemIds.length;i++) {
            folderHandles[i] = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(folderItemIds[i]), null);
        }
        return folderHandles;
    }

    /**
     * The workspace is validated first because the handle getters read its repositoryUrl.
     */
    public void validate(String errorPrefix, Object... prefixes) {
        /*
         * workspace
         */
        ParmValidation.requiredValue(workspace, errorPrefix, prefixes,"workspace");
        workspace.validate(errorPrefix, prefixes, "workspace");
        
        /*
         * versionables and parent folder itemIds
         */
        ParmValidation.requiredValue(versionablesToMove, errorPrefix, prefixes,"versionablesToMove");
        ParmValidation.requiredValue(parentFolderItemIds, errorPrefix, prefixes,"parentFolderItemIds");
        // Pairing is by index, so the lengths must match; for example 2 versionables need 2 parent
        // ids.
        if (versionablesToMove.length != parentFolderItemIds.length) {
            throw new IllegalArgumentException(NLS.bind("The {0} and {1} must be in 1-1 correspondence",ParmValidation.getParameterName(prefixes,"versionablesToMove"),
                    ParmValidation.getParameterName(prefixes,"parentFolderItemIds")));
        }        
        // A null element in versionablesToMove is not checked first, so it would throw a
        // NullPointerException rather than a named error.
        for (int i=0;i<versionablesToMove.length;i++) {
            versionablesToMove[i].validate(errorPrefix, prefixes,"versionablesToMove",i);
            ParmValidation.requiredValue(parentFolderItemIds[i], errorPrefix, prefixes,"parentFolderItemIds",i);
        }
        /* to/from components */
        ParmValidation.requiredValue(sourceComponentItemId, errorPrefix, prefixes,"sourceComponentItemId");
        ParmValidation.requiredValue(targetComponentItemId, errorPrefix, prefixes,"targetComponentItemId");
        
        // Both ids are non-null at this point. Moves inside one component must go through the
        // within-component request instead.
        if (sourceComponentItemId.equals(targetComponentItemId)) {
            throw new IllegalArgumentException(NLS.bind("The components ({0} and {1} are the same {2}  Use moveWithinComponentRequests instead",
                    ParmValidation.getParameterName(prefixes, "sourceComponentItemId"),
                    ParmValidation.getParameterName(prefixes, "targetComponentItemId"),
                    sourceComponentItemId));
        }
    }
}
