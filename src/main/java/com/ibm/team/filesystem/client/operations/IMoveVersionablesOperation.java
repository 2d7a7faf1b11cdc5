package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Moves things in the file system.  
 */
public interface IMoveVersionablesOperation extends IMoveFoldersOperation {
	/**
	 * Add a move request that moves a bunch of nested items in one component to another component under a set of new parents.
	 * The order that this is called in will be the order that the items are moved.<br /><br />
	 * The order of the items specified in the arrays matters.<br /><br />
	 * @param workspaceConnection the connection to get the folders / components specified in sourceComponent / sourceFolders arrays
	 * @param sourceComponent the component to move nested items from
	 * @param sourceFolders the items to be moved
	 * @param targetComponent the component to move the targetFolders into
	 * @param targetFolders the folders to move the sourceFolders under.  targetFolders[i] is the parent destination of sourceFolders[i].
	 * @param sourceName the name that corresponds to the sourceFolder item
	 * @param targetName the name that corresponds to the targetFolder item
	 *
	 */
	public void addMoveVersionablesAcrossComponentRequest(
			IWorkspaceConnection workspaceConnection,
			IComponentHandle sourceComponent, IVersionableHandle[] sourceFolders,
			IComponentHandle targetComponent, IFolderHandle[] targetFolders,
			String sourceName, String targetName);
}
