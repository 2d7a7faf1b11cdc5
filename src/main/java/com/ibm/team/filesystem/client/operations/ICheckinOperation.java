package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation to commit outgoing changes. Dilemmas:
 * <ol>
 * <li><b>Load Location Resolver</b> - If a file is edited but the sandbox is
 * unable to find a local location for project set file, it will have to be
 * loaded. You must register an {@link IRepositoryResolver} callback as a dilemma handler.
 * Retrieve it via
 * {@link IFileSystemClientService#getDilemmaHandler(DilemmaHandler)}. If you do
 * not register a resolver, this operation will fail if one of the resources
 * cannot be found.</li>
 * <li><b>Backup the sandbox</b> - Most commits and deletes are destructive. You
 * must register a handler to preserve that data.</li>
 * </ol>
 * 
 * @see IFileSystemClientService
 * @see DilemmaHandler
 * @see BackupDilemmaHandler
 * 
 */
public interface ICheckinOperation extends IFileSystemOperation, ICheckinOptions, IRefreshingOperation {

    /**
     * Returns the committed changesets (if any).
     */
    public Collection<IChangeSetHandle> getCommittedChangeSets();

    /**
     * Adds a checkin request to be performed during this operation.
     * 
     * @param shareableItems
     *            the {@link IShareable} resources to check in.
     * @param changeSet
     *            the change set to check the changes into.
     * @param comment
     *            the comment for the change set.
     * @param monitor
     *            the monitor to track the progress.
     * @throws FileSystemException
     */
    public void requestCheckin(IShareable[] shareableItems, IChangeSetHandle changeSet, String comment,
	    IProgressMonitor monitor) throws FileSystemException;

    /**
     * Adds a checkin request to be performed during this operation.
     * 
     * @param items
     *            the {@link ILocalChange} resources to check in.
     * @param changeSet
     *            the change set to check the changes into.
     * @param comment
     *            the comment for the change set.
     * @param monitor
     *            the monitor to track the progress.
     * @throws FileSystemException
     */
    public void requestCheckin(ILocalChange[] items, IChangeSetHandle changeSet, String comment,
	    IProgressMonitor monitor) throws FileSystemException;

}
