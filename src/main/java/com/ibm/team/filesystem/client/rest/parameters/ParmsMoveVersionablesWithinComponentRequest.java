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
 * Moves versionables to new parent folders inside a single component, so no second component id is
 * needed.
 */
public class ParmsMoveVersionablesWithinComponentRequest implements IParameterWrapper {

    /**
     * the workspace holding the parent folders of all of the folders being moved
     */
    public ParmsWorkspace workspace;
    /**
     * the component containing the versionables to be moved and parent folders. 
     */
    public String componentItemId;
    /**
     * the list of versionables to be moved within the component
     */
    public ParmsVersionable[] versionablesToMove;
    /**
     * the list of parent folders in the component (the moved versionables will become children of these parents). Element I of these correspond to element I of 
     * versionablesToMove
     */
    public String[] parentFolderItemIds;
    /**
     * a comment for the change sets created by the move
     */
    public String changeSetComment;
    
    /**
     * Keeps the order of versionablesToMove so that each handle lines up with the parent at the
     * same index.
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
     * Every parent handle is built in the workspace's repository; this needs a validated
     * workspace.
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
     * UUID.valueOf receives componentItemId as is, so validate must run first to make sure it is
     * present.
     */
    public IComponentHandle getComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
    }

    public void validate(String errorPrefix, Object... prefixes) {
        /*
         * workspace
         */
        ParmValidation.requiredValue(workspace, errorPrefix, prefixes,"workspace");
        workspace.validate(errorPrefix, prefixes, "workspace");
        
        /*
         * component itemId
         */
        ParmValidation.requiredValue(componentItemId, errorPrefix, prefixes,"componentItemId");
        
        /*
         * versionables and parent folder itemIds
         */
        ParmValidation.requiredValue(versionablesToMove, errorPrefix, prefixes,"toMoveFolderItemIds");
        ParmValidation.requiredValue(parentFolderItemIds, errorPrefix, prefixes,"parentFolderItemIds");
        // The index pairing needs equal lengths. The error message also names the request through
        // errorPrefix.
        if (versionablesToMove.length != parentFolderItemIds.length) {
            throw new IllegalArgumentException(NLS.bind("The {0} and {1} must be in 1-1 correspondence for {2} request",ParmValidation.getParameterName(prefixes,"versionablesToMove"),
                    ParmValidation.getParameterName(prefixes,"parentFolderItemIds"), errorPrefix));
        }        
        // Elements are checked only after the lengths match, so parentFolderItemIds[i] stays in
        // range.
        for (int i=0;i<versionablesToMove.length;i++) {
            versionablesToMove[i].validate(errorPrefix, prefixes,"versionablesToMove",i);
            ParmValidation.requiredValue(parentFolderItemIds[i], errorPrefix, prefixes,"parentFolderItemIds",i);
        }
    }
}
