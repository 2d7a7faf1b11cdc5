package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Operation that unlocks items.
 */
public interface IUnlockOperation extends IFileSystemOperation {

	/**
	 * Unlocks the contents of a nested item.
	 * @param parentComponent  Note this component must be a root of shares under this sandbox
	 * @see ILockOperation#lock(IWorkspaceConnection, IComponentHandle, IVersionableHandle)
	 */
	public void unlock(IWorkspaceConnection workspace, IComponentHandle parentComponent, IVersionableHandle nestedLocation, IContributorHandle owner);
	
	/**
	 * Unlocks the contents of a nested item.
	 * @param workspace the workspace to unlock from
	 * @param owningWorkspaceOfItems
	 * @param nestedParentComponent
	 * @param nestedLocation the item to unlock as well as it contents (if it is a folder)
	 * @param owner if non null, removes the locks that are held by this contributor.  If null removes all the locks held by any user.
	 * @see ILockOperation#lock(IWorkspaceConnection, IWorkspaceConnection, IComponentHandle, IVersionableHandle)
	 */
	public void unlock(IWorkspaceConnection workspace, IWorkspaceConnection owningWorkspaceOfItems, IComponentHandle nestedParentComponent, IVersionableHandle nestedLocation, IContributorHandle owner);
	
	/**
	 * Equivalent to a nested unlock of the component specified.  Just a convenience /simpler method for the method
	 * {@link #unlock(IWorkspaceConnection, IWorkspaceConnection, IComponentHandle, IVersionableHandle, IContributorHandle)}
	 * @param workspace the workspace to unlock from
	 * @param component the component to unlock
	 * @see ILockOperation#lock(IWorkspaceConnection, IComponentHandle)
	 */
	public void unlock(IWorkspaceConnection workspace, IComponentHandle component);
	
	/**
	 * Equivalent to recursive unlock of all the containing components in workspace 
	 * @param workspace
	 */
	public void unlock(IWorkspaceConnection workspace);
}
