package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Delete folders (does not delete files) from an opened Sandbox.
 * <p><u>Note:</u> The sandbox <b>MUST</b> be opened prior to adding a folder
 * for delete.
 * <p><u>IMPORTANT</u> Read notes below carefully before using this operation.
 * <p>
 * Folders are deleted from the file system during the
 * {@link IPrepareCommitOperation}.  If the delete is canceled well after requesting should you ever
 * unload a change set that was the child of a delete, then you will create an
 * orphaned conflict on the server and will need to delete the folder again to re-create it in order
 * to re-connect your copy to the server and get out of conflict state. This is why this operation
 * does nothing until the request is committed.
 *
 * @see IFileSystemClientService
 * @see IAddFoldersOperation
 * @see IDeleteFileItemOperation
 * @see IPrepareCommitOperation
 */
public interface IDeleteFoldersOperation extends IFileSystemOperation {

    /**
     * Adds request to delete folders.
     * 
     * @param shareables
     *            the {@link IShareable} resources to delete.
     * @param repositoryResolver
     *            repository resolver to handle cases where shareables are not properly
     *            contained/mapped to paths.
     * @param monitor
     *            the monitor to track the progress.
     * @throws FileSystemException
     */
    public void addDeleteRequest(IShareable[] shareables, IRepositoryResolver repositoryResolver, IProgressMonitor monitor) throws TeamRepositoryException,
	    FileSystemException; 

    /**
     * Sets whether the folder content should be deleted as well.
     * 
     * @param value true if the content should be deleted
     */
    public void setDeleteContent(boolean value);
}
