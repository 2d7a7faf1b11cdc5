package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * An operation to create current patch changes.
 * 
 * The following actions can be operated on in a workspace copy in order to create the current patch change sets.
 * The specifics for each action are discussed below
 * 
 * <ul>
 * <li>{@link IAddFoldersOperation}</li>
 * <li>{@link IDeleteFoldersOperation}</li>
 * <li>{@link IAddFileItemsOperation}</li>
 * <li>{@link IDeleteFileItemOperation}</li>
 * </ul>
 * 
 * 
 */
public interface ICreateCurrentPatchOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
    
    /**
     * Must be called by the client before this operation is executed
     * 
     * @param workspaceConnection context workspace connection.
     * @param component the component to create current patch on
     */
    public void setContext(IWorkspaceConnection workspaceConnection, IComponentHandle component);
    
    /**
     * Process a state change.
     * 
     * @param versionable an IFolder, IFolderHandle, IFile, or IFileHandle
     * @param itemId UUID of IVersionableHandle
     * @param newStateId UUID of the new state
     */
    public void applyStateChange(IVersionableHandle versionable, UUID itemId, UUID newStateId);
    
    /**
     * Process data for logical conflict where desired state is the current state. The hardest part of
     * this, when the desired state is different from the current state, is performed by
     * {@link #applyStateChange(IVersionableHandle, UUID, UUID)}. This method must be called after that
     * method by a client, to perform some housekeeping, and communicate the conflict to the server.
     * Without this step, the conflict will not be removed from the change sets, nor will the server
     * understand what the client did.
     *
     * @param baseline  The logical conflict handle. Must have an existing changeSet and existing
     *                  itemHandle to function correctly.
     */
    public void applyConflict(ILogicalChange baseline) throws TeamRepositoryException;

}
