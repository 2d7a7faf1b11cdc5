package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Manager of local contributions that exist on a client machine
 * 
 * @see ILocalChange
 */
public interface ILocalChangeManager {

	/**
	 * Recompute the pending changes for items in the given component in the given workspace.
	 * All sharings of this component in this workspace will be checked.
	 * 
	 * @param workspaceHandle
	 * @param componentHandle
	 * @param sandboxHandle
	 */
	public ILocalChange[] getPendingChanges(IContextHandle workspaceHandle, 
											IComponentHandle componentHandle, 
											ISandbox sandboxHandle);

	/**
	 * Recompute the pending changes for items in the given component in the given workspace.
	 * All sharings of this component in this workspace will be checked.
	 * 
	 * <p>This method is safe to call from a UI thread but will still display progress if run in a UI thread.
	 * The progress feedback will not be canceled if the specified monitor is disposed during the
	 * duration of the operation.  Callers who want the progress feedback will occur, such as when
	 * refresh is triggered by the user, should specicy a monitor that will be disposed after the
	 * duration of this operation.
	 * 
	 * @param workspaceHandle
	 * @param componentHandle
	 * @param sandboxHandle
	 * @param monitor
	 * @throws OperationCanceledException If the operation is canceled by the <code>monitor</code> argument
	 */
	public ILocalChange[] getPendingChanges(IContextHandle workspaceHandle, 
											IComponentHandle componentHandle, 
											ISandbox sandboxHandle,
											IProgressMonitor monitor);

	
	/**
	 * Return the computed changes for these items.  If the changes for any of the shareables
	 * in the array of shareables needs to be computed, this method will do so pulling any needed 
	 * information from the repository.
	 *
	 * <p>This method is NOT safe to call from a UI thread because it may access the disk to determine
	 * what has changed.  Use this method only on a non-UI thread.
	 * 
	 * @param shareables
	 * @param monitor
	 * 
	 * @return A array of IShareable change descriptors.  May return an empty array but never <code>null</code>
	 * 
	 * @throws FileSystemException
	 * @throws OperationCanceledException If the operation is canceled by the <code>monitor</code> argument
	 */
	public ILocalChange[] getPendingChanges(IShareable[] shareables, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Recompute the pending changes for all items in the specified sharings as well
	 * as the sync status for all items contained in the sharings.
	 * <p>This method is NOT safe to call from a UI thread because it may access the disk.
	 * Use this method only on a non-UI thread.
	 * 
	 * @param sharings
	 */
	public ILocalChange[] getPendingChanges(IShare[] sharings);
	
	/**
	 * Recompute the pending changes for all items in the specified sharings as well
	 * as the sync status for all items contained in the sharings.  Returns the
	 * changes in the same order as the specified array of <code>sharings</code>
	 * 
	 * <p>This method is safe to call from a UI thread but will still display progress if run in a UI thread.
	 * The progress feedback will not be canceled if the specified monitor is disposed during the
	 * duration of the operation.  Callers who want the progress feedback will occur, such as when
	 * refresh is triggered by the user, should specicy a monitor that will be disposed after the
	 * duration of this operation.
	 * 
	 * @param sharings
	 * @param monitor
	 * @throws OperationCanceledException If the operation is canceled by the <code>monitor</code> argument
	 */
	public ILocalChange[] getPendingChanges(IShare[] sharings, IProgressMonitor monitor);

	/**
	 * Finds the pending changes associated with the specified shareable.
	 * 
	 * <p>This method is NOT safe to call from a UI thread because it may access the disk to determine
	 * what has changed.  Use this method only on a non-UI thread.
	 * 
	 * @param shareable
	 * @param monitor
	 * @return pending change
	 * @throws OperationCanceledException if the operation is canceled by the <code>monitor</code> argument
	 * @throws FileSystemException
	 */
	public ILocalChange getPendingChange(IShareable shareable, IProgressMonitor monitor) throws FileSystemException;
	
	/**
	 * Finds the pending change associated with the specified sharing, or <code>null</code> if none was found.
	 * This method is not guaranteed to recompute the changes for the sharing.  To be sure the change exists,
	 * use the method ILocalChangeManager.getPendingChanges(IShare[]) instead.
	 * 
	 * @param sharing
	 * @param versionableHandle
	 * @return pending change or <code>null</code> if none existed.
	 */
	public ILocalChange getPendingChange(IShare sharing, IVersionableHandle versionableHandle);

	/**
	 * Overload of getPendingChange(IShare, IVersionableHandle) that also takes a progress monitor.
	 * It has no public modifier, but interface members are implicitly public, so it is as visible
	 * as the others.
	 */
	ILocalChange getPendingChange(IShare sharing, IVersionableHandle versionableHandle, IProgressMonitor monitor);

	/**
	 * Sync pending changes with remote repository.  This call can block if the cfa
	 * is locked by other process.
	 */
	public void syncPendingChanges(IContextHandle workspaceHandle, IComponentHandle componentHandle, ISandbox sandboxHandle, IProgressMonitor monitor);
	
	/**
	 * Adds a shareable listener to received notification of changes to the shareables, and inspect the
	 * changes to the shareables.
	 * 
	 * @param listener
	 */
	public void addLocalChangeListener(ILocalChangeListener listener);
	
	/**
	 * Removes a shareable change listener
	 * @param listener
	 */
	public void removeLocalChangeListener(ILocalChangeListener listener);

	/**
	 * Undoes the given local changes, with the dilemma handler passed along for cases the undo
	 * cannot settle alone. It may fail with either a repository or a file system exception, so
	 * callers must handle both.
	 */
	void undoChanges(ILocalChange[] changes, IRepositoryResolver repoResolver, UndoDilemmaHandler dilemmaHandler,
			IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException;

	/**
	 * Same undo with an explicit interactive flag; the overload above takes no such flag.
	 */
	void undoChanges(ILocalChange[] changes, 
							IRepositoryResolver repoResolver,
							boolean interactive,
							UndoDilemmaHandler dilemmaHandler,
							IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException;
	
	/**
	 * Takes a monitor and declares FileSystemException, like the other methods here that inspect
	 * the disk.
	 */
	boolean isContentDirty(IShareable shareable, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * This method relates a combine of a delete and add in a single change operation.
	 * 
	 * @param repo connection
	 * @param deleteChange
	 * @param addChange
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public void combineDeleteAdd(IRepositoryResolver repo, ILocalChange deleteChange, ILocalChange addChange, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Type of refresh to perform
	 * <dl>
	 * <dt><code>OPTIMIZED_TRAVERSAL</code></dt>
	 * <dd>Traverse only containers with known local changes (i.e. containers with no known changes are not traversed)</dd>
	 * <dt><code>TRAVERSE_ALL_KNOWN</code></dt>
	 * <dd>Traverse all already known containers regardless of apparent local change status</dd>
	 * <dt><code>TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN</code></dt>
	 * <dd>Traverse all containers and contained items already known regardless of apparent local change status,
	 * ensuring that local change status for all contained items is recomputed (i.e. invalidated from an internal cache).</dd>
	 * </dl>
	 */
	public enum RefreshType {
		/**
		 * Cheapest mode: containers with no known local change are skipped, so changes beneath
		 * them are not picked up by this refresh.
		 */
		OPTIMIZED_TRAVERSAL,
		/**
		 * Visits every known container whatever its apparent status, but per-item status may still
		 * come from the internal cache.
		 */
		TRAVERSE_ALL_KNOWN,
		/**
		 * Like TRAVERSE_ALL_KNOWN but also invalidates cached status, so every known contained
		 * item is recomputed.
		 */
		TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN
	}
	
	/**
	 * Refresh all local change state for all sharings in the specified sandboxes
	 * 
	 * @param sandboxes
	 * @param refreshType the type of refresh to perform
	 * @param monitor
	 * @throws FileSystemException
	 */
	public void refreshChanges(ISandbox[] sandboxes, RefreshType refreshType, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Refresh all local change state for the specified sharings
	 * 
	 * @param sharings
	 * @param refreshType the type of refresh to perform
	 * @param recompute <code>true</code> to force local change state refresh to be recomputed from backing store
	 * @param monitor
	 * @throws FileSystemException
	 */
	public void refreshChanges(IShare[] sharings, RefreshType refreshType, boolean recompute, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Refresh all local change state for the specified shareables
	 * 
	 * @param shareables
	 * @param refreshType the type of refresh to perform
	 * @param monitor
	 * @throws FileSystemException
	 */
	public void refreshChanges(Collection<IShareable> shareables, RefreshType refreshType, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Asynchronously refresh all local change state for the specified shareables.
	 * 
	 * @param shareables
	 * @param refreshType the type of refresh to perform
	 * @throws FileSystemException
	 */
	public void refreshChangesAsync(final Collection<IShareable> shareables, final RefreshType refreshType) throws FileSystemException; 

}
