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

public final class ParmsMoveWithinComponentRequest implements IParameterWrapper
{
    /**
     * Which workspace the operation is to be performed in. This may also be a stream.
     */    
    
    public ParmsWorkspace workspace;
    
    /**
     * The item id for the component in which the folders are located.
     */
    public String componentItemId;
    
    /**
     * The item ids for the folders that are to be moved.
     */
    public String[] toMoveFolderItemIds;
    
    /**
     * The item ids for the folder parents into which the corresponding toMoveFolderItemIds are to be moved.
     */
    public String[] parentFolderItemIds;
    
	/**
	 * The change set comment that is to be used if a change set is required. There is no validation.
	 */
    public String changeSetComment;
    
    /**
     * Builds one handle per id in toMoveFolderItemIds, in the same order, so index i pairs with
     * index i of getParentFolderHandles.
     */
    public IFolderHandle[] getToMoveFolderHandles() throws TeamRepositoryException
    {
        return getFolderHandles(toMoveFolderItemIds);
    }

	public IFolderHandle[] getParentFolderHandles() throws TeamRepositoryException
	{
	    return getFolderHandles(parentFolderItemIds);
	}

    /**
     * Resolves the repository from workspace.repositoryUrl, so validate must have run first; a
     * null workspace or id array throws NullPointerException here. An empty array gives an empty
     * result.
     */
    private IFolderHandle[] getFolderHandles(String[] itemIds) throws TeamRepositoryException
    {
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IFolderHandle[] folderHandles = new IFolderHandle[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i)
        {
            // Each handle is built from the parsed UUID with no state, so nothing is fetched from
            // the server at this point.
            folderHandles[i] =
                (IFolderHandle)IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemIds[i]), null);
        }
        return folderHandles;
    }
    
    public IComponentHandle getComponentHandle() throws TeamRepositoryException
	{
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);
        IComponentHandle componentHandle = 
            (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentItemId), null);
        return componentHandle;
	}
	
    /**
     * Checks that the workspace, component id and both id arrays are present, then that the arrays
     * pair up one to one. The workspace is checked for null before its own validate is called on
     * it.
     */
    public void validate(String requestName, Object... parameterName)
    {
        ParmValidation.requiredValue(workspace, requestName, parameterName, "workspace");
        workspace.validate(requestName, parameterName, "workspace");
        
        ParmValidation.requiredValue(componentItemId, requestName, parameterName, "componentItemId");

        ParmValidation.requiredValue(toMoveFolderItemIds, requestName, parameterName, "toMoveFolderItemIds");
        ParmValidation.requiredValue(parentFolderItemIds, requestName, parameterName, "parentFolderItemIds");
        // The two arrays are read as parallel lists, so three folders to move need exactly three
        // parents; unequal lengths are rejected here.
        if (toMoveFolderItemIds.length != parentFolderItemIds.length)
        {
		    throw new IllegalArgumentException(NLS.bind(
		        "The {0} and {1} must be in 1-1 correspondence for {2} request",
		        ParmValidation.getParameterName(parameterName, "toMoveFolderItemIds"),
		        new Object []{ParmValidation.getParameterName(parameterName, "parentFolderItemIds"),
		        			  requestName}));
        }
        // Each element is checked with its index, so a null entry is reported by its position
        // within the array.
        for (int i = 0; i < toMoveFolderItemIds.length; ++i)
        {
            ParmValidation.requiredValue(toMoveFolderItemIds[i], requestName, parameterName, "toMoveFolderItemIds", i);
            ParmValidation.requiredValue(parentFolderItemIds[i], requestName, parameterName, "parentFolderItemIds", i);
        }
    }
}
