// Stand-in for the file system common library: finds the project area that workspaces and snapshots belong to.
package com.ibm.team.filesystem.common.internal.gc;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public final class CommonContextUtilities {
	/** Fetches items from wherever the caller keeps them. */
	public interface IItemFetcher {
		/** @return the items by item id */
		<T extends IItem> Map<UUID, T> fetchCompleteItems(Collection<? extends IItemHandle> itemHandles, Class<T> type, IProgressMonitor monitor) throws TeamRepositoryException;

		<T extends IItem> T fetchCompleteItem(IItemHandle itemHandle, Class<T> type, IProgressMonitor monitor) throws TeamRepositoryException, ItemNotFoundException;
	}

	private CommonContextUtilities() {
	}

	public static IProjectAreaHandle getProjectArea(IWorkspaceHandle workspace, IItemFetcher fetcher, IProgressMonitor monitor) throws TeamRepositoryException {
		return getProjectArea(workspace instanceof IWorkspace ? (IWorkspace) workspace : fetcher.fetchCompleteItem(workspace, IWorkspace.class, monitor), fetcher, monitor);
	}

	/** @return the project area owning the workspace, or null if a contributor or another process area owns it */
	public static IProjectAreaHandle getProjectArea(IWorkspace workspace, IItemFetcher fetcher, IProgressMonitor monitor) throws TeamRepositoryException {
		IAuditableHandle owner = workspace.getOwner();
		return owner instanceof IProjectAreaHandle ? (IProjectAreaHandle) owner : null;
	}

	public static IProjectAreaHandle getProjectArea(IBaselineSetHandle snapshot, IItemFetcher fetcher, IProgressMonitor monitor) throws TeamRepositoryException {
		return getProjectArea(snapshot instanceof IBaselineSet ? (IBaselineSet) snapshot : fetcher.fetchCompleteItem(snapshot, IBaselineSet.class, monitor), fetcher, monitor);
	}

	/** @return the project area of the workspace the snapshot was taken of */
	public static IProjectAreaHandle getProjectArea(IBaselineSet snapshot, IItemFetcher fetcher, IProgressMonitor monitor) throws TeamRepositoryException {
		return snapshot.getOwner() == null ? null : getProjectArea(snapshot.getOwner(), fetcher, monitor);
	}
}
