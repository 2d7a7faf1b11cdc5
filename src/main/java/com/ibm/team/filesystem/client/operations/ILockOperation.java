package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Operation that locks items
 */
public interface ILockOperation extends IFileSystemOperation {
	
	/**
	 * Locks the contents of a nested item.
	 * @param workspace the workspace from which the locks will come from.
	 * @param parentComponent a component that when you recurse down from its root, the version given is nested somewhere
	 * inside its children.
	 * @param nestedVersionable the item to lock
	 */
	public void lock(IWorkspaceConnection workspace, IComponentHandle parentComponent, IVersionableHandle nestedVersionable);
	
	/**
	 * Locks an item.
	 * @param workspace the workspace from which the locks will come from.
	 * @param owningWorkspaceOfItems the workspace which holds the actual items to lock
	 * @param nestedParentComponent the component that the location is relative to.
	 * @param nestedLocation the item to lock
	 * @see #lock(IWorkspaceConnection, IComponentHandle, IVersionableHandle)
	 */
	public void lock(IWorkspaceConnection workspace, IWorkspaceConnection owningWorkspaceOfItems, IComponentHandle nestedParentComponent, IVersionableHandle nestedLocation);
	
	/**
	 * Equivalent to a nested lock of the component specified.  Just a convenience /simpler method for the method
	 * {@link #lock(IWorkspaceConnection, IComponentHandle, IVersionableHandle)}
	 * @param workspace the workspace to lock from
	 * @param component the component to lock
	 */
	public void lock(IWorkspaceConnection workspace, IComponentHandle component);
	
	/**
	 * Equivalent to recursive lock of all the containing components in workspace 
	 * @param workspace
	 */
	public void lock(IWorkspaceConnection workspace);
}
