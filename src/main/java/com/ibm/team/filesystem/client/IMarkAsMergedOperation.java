package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.operations.ICheckinOptions;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.IRefreshingOperation;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;

/**
 * Operation to mark local changes which have been manually merged as resolved
 * for an incoming change.  This allows a commit to succeed despite local
 * changes depending on the incoming change.
 * <p>
 * One of the <code>forceComplete</code>, <code>validateChecksums</code> or
 * {@link #setFinish(IProgressMonitor, Date)} should be provided.  If no option
 * is provided, <code>forceComplete</code> is assumed to be true.
 * </p>
 */
public interface IMarkAsMergedOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	/**
	 * Sets the workspace and conflict report to mark as resolved.
	 * 
	 * @param workspaceConnection
	 * @param report
	 */
	public void setContext(IWorkspaceConnection workspaceConnection, ILogicalConflictReport report);
	
	/**
	 * Returns the local changes to be merged or an empty collection if there aren't any.  Files passed to
	 * {@link #addChangesToResolve(Collection)} will be removed.
	 * 
	 * @return logical local changes
	 */
	public Collection<ILogicalChange> getRequiredChanges();
	
	/**
	 * Marks the collection of changes as being resolved.
	 * 
	 * @param changes
	 */
	public void addChangesToResolve(Collection<? extends ILogicalChange> changes);
}
