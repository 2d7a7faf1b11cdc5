package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Moves things in the file system.
 */
public interface IMoveFoldersOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	
	/**
	 * Add a move request that moves a bunch of nested items in one component to another component under a set of new parents.
	 * The order that this is called in will be the order that the items are moved.<br /><br />
	 * The order of the folders specified in the arrays matters.<br /><br />
	 * e.g. targetFolders[0] is the parent destination of sourceFolders[0].
	 * @param workspaceConnection the connection to get the folders / components specified in sourceComponent / sourceFolders arrays
	 * @param sourceComponent the component to move nested items from
	 * @param sourceFolders the items to be moved
	 * @param targetComponent the component to move the targetFolders into
	 * @param targetFolders the folders to move the sourceFolders under.  targetFolders[i] is the parent destination of sourceFolders[i].
	 * @param sourceName the name that corresponds to the sourceFolder item
	 * @param targetName the name that corresponds to the targetFolder item
	 *
	 */
	public void addMoveAcrossComponentRequest(IWorkspaceConnection workspaceConnection, IComponentHandle sourceComponent, 
			IFolderHandle[] sourceFolders, IComponentHandle targetComponent, IFolderHandle[] targetFolders, String sourceName, String targetName);
		
	/**
	 * Add a move request that moves a bunch of nested items in one component to under new parents.  The items are not moved across components
	 * The order that this is called in will be the order that the items are moved.<br /><br />
	 * The order of the folders specified in the arrays matters.<br /><br />
	 * e.g. targetFolders[0] is the parent destination of sourceFolders[0].
	 * @param workspaceConnection the connection to get the folders / components specified in component / sourceFolders arrays
	 * @param component the component in which to make the moves
	 * @param sourceFolders the items to be moved
	 * @param targetFolders the folders to move the sourceFolders under.  targetFolders[i] is the parent destination of sourceFolders[i].
	 * @param sourceName the name that corresponds to the sourceFolder item
	 */
	public void addMoveWithinComponentRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component, IVersionableHandle[] sourceFolders, IFolderHandle[] targetFolders, String sourceName);
		
	/**
	 * Adds requests to rename the given items.<br /><br />
	 * Run these specified requests in the order they are called.
	 * @param workspaceConnection the connection to get the folders / components specified in component / sourceFolders arrays
	 * @param component
	 * @param sourceFolders the items to rename
	 * @param newNames list of new names
	 * @param sourceName
	 */
	public void addRenameRequest(IWorkspaceConnection workspaceConnection, IComponentHandle component, IVersionableHandle[] sourceFolders, String[] newNames, String sourceName);
}
