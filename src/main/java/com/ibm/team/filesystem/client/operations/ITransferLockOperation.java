package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Moves existing locks between contributors. Items are located the same way as in ILockOperation,
 * so the same workspace, component and nested-item arguments apply.
 */
public interface ITransferLockOperation extends IFileSystemOperation {

	/**
	 * Transfers an item's lock to another user.
	 * @param fromContributor the current lock owner
	 * @param toContributor the new lock owner
	 * @see ILockOperation#lock(IWorkspaceConnection, IComponentHandle, IVersionableHandle)
	 */
	public void transfer(IWorkspaceConnection workspace, IComponentHandle parentComponent, IVersionableHandle nestedLocation, IContributorHandle fromContributor, IContributorHandle toContributor);
	
	/**
	 * Transfers an item's lock to another user.
	 * @param fromContributor the current lock owner
	 * @param toContributor the new lock owner
	 * @see ILockOperation#lock(IWorkspaceConnection, IWorkspaceConnection, IComponentHandle, IVersionableHandle)
	 */
	public void transfer(IWorkspaceConnection workspace, IWorkspaceConnection owningWorkspaceOfItems,
			IComponentHandle nestedParentComponent, IVersionableHandle nestedLocation, IContributorHandle fromContributor, IContributorHandle toContributor);

}
