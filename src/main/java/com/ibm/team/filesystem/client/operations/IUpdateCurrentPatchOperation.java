/*
 * Declares an operation on a current patch. setContext takes the destination workspace connection
 * and component. The per-versionable calls then resolve, unresolve, undo or reparent items. Most
 * of them take a set of work item UUIDs as a filter and an undoMods flag.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Set;

public interface IUpdateCurrentPatchOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {

	public void setContext(IWorkspaceConnection dstWorkspaceConnection, IComponentHandle compHandle);

	public void autoResolve(IVersionableHandle handle, Set<UUID> workItemsFilter, boolean undoMods);

	public void markAsResolved(IVersionableHandle handle, Set<UUID> workItemsFilter, boolean undoMods);

	public void markAsUnresolved(IVersionableHandle handle, Set<UUID> workItemsFilter);

	public void resolveWithProposed(IVersionableHandle handle, Set<UUID> workItemsFilter, boolean undoMods);

	public void undoChanges(IVersionableHandle handle, Set<UUID> workItemsFilter, boolean undoMods);

	/**
	 * Unlike the other per-item calls, this takes no work item filter and no undoMods flag, only
	 * the two handles.
	 */
	public void reparentVersionable(
        IVersionableHandle parentHandle, IFolderHandle srcParentFolderHandle);

}
