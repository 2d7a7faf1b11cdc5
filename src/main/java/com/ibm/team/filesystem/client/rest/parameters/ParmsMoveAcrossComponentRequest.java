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

/**
 * Request to move folders from one component into parent folders of another, all within one
 * workspace.
 */
public final class ParmsMoveAcrossComponentRequest implements IParameterWrapper {
    /**
     * the workspace holding the parent folders of all of the folders being moved
     */
    public ParmsWorkspace workspace;
    /**
     * The itemId of the source component holding the folders to be moved
     */
    public String sourceComponentItemId;
    /**
     * the list of folders to be moved to the target component
     */
    public String[] toMoveFolderItemIds;
    /**
     * the list of component child parent folders in the target component (the moved folders will become children of these parents, see {@link #targetComponentItemId}. Element I of these correspond to element I of 
     * toMoveFolderItemIds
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
    /**
     * Relies on validate having run: workspace and the item ids are dereferenced without null
     * checks, and UUID.valueOf is given the raw string.
     */
    public IComponentHandle getSourceComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(sourceComponentItemId), null);
    }
    public IComponentHandle getTargetComponentHandle() throws TeamRepositoryException {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        return (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(targetComponentItemId), null);
    }
    /**
     * The returned array keeps the input order, so index i still pairs with index i of
     * getParentFolderHandles.
     */
    public IFolderHandle[] getToMoveFolderHandles() throws TeamRepositoryException {
        return getFolderHandles(toMoveFolderItemIds);
        
    }
    public IFolderHandle[] getParentFolderHandles() throws TeamRepositoryException {
        return getFolderHandles(parentFolderItemIds);
        
    }
    /**
     * Every handle is created against the repository of the one workspace, so all folders must
     * live in that repository. An empty id array gives an empty handle array.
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
     * Order matters: the workspace is checked first so that later steps, and the handle getters,
     * can use workspace.repositoryUrl.
     */
    public void validate(String errorPrefix, Object... prefixes) {
        /*
         * workspace
         */
        ParmValidation.requiredValue(workspace, errorPrefix, prefixes,"workspace");
        workspace.validate(errorPrefix, prefixes, "workspace");
        
        /*
         * folder itemIds
         */
        ParmValidation.requiredValue(toMoveFolderItemIds, errorPrefix, prefixes,"toMoveFolderItemIds");
        ParmValidation.requiredValue(parentFolderItemIds, errorPrefix, prefixes,"parentFolderItemIds");
        // Both arrays are known non-null here. Equal lengths keep the pairing by index, for
        // example 3 folders need exactly 3 parents.
        if (toMoveFolderItemIds.length != parentFolderItemIds.length) {
            throw new IllegalArgumentException(NLS.bind("The {0} and {1} must be in 1-1 correspondence",ParmValidation.getParameterName(prefixes,"toMoveFolderItemIds"),
                    ParmValidation.getParameterName(prefixes,"parentFolderItemIds")));
        }        
        // Checks elements only after the length check, so indexing parentFolderItemIds[i] cannot
        // go out of bounds.
        for (int i=0;i<toMoveFolderItemIds.length;i++) {
            ParmValidation.requiredValue(toMoveFolderItemIds[i], errorPrefix, prefixes,"toMoveFolderItemIds",i);
            ParmValidation.requiredValue(parentFolderItemIds[i], errorPrefix, prefixes,"parentFolderItemIds",i);
        }

        /*
         * components
         */
        ParmValidation.requiredValue(sourceComponentItemId, errorPrefix, prefixes,"sourceComponentItemId");
        ParmValidation.requiredValue(targetComponentItemId, errorPrefix, prefixes,"targetComponentItemId");
        // Compares the id strings exactly, so the same component written with different case or
        // formatting is not caught here.
        if (sourceComponentItemId.equals(targetComponentItemId)) {
        	throw new IllegalArgumentException(NLS.bind("The components ({0} and {1} are the same {2}  Use moveWithinComponentRequests instead",
        			ParmValidation.getParameterName(prefixes, "sourceComponentItemId"),
        			ParmValidation.getParameterName(prefixes, "targetComponentItemId"),
        			sourceComponentItemId));
        }
    }
}
