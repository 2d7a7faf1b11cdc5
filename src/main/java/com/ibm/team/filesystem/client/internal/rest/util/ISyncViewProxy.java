/*
 * Declares the operations a sync view needs against repository workspaces. Callers can switch a
 * workspace's collaboration on or off, in both directions or one at a time. They can also fetch
 * logical conflict and compare reports, refresh the view, and work out component hierarchy
 * children for a set of workspace connections. Every method except the hierarchy lookup takes a
 * progress monitor and may throw TeamRepositoryException.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ISyncViewProxy {

	/**
	 * Besides the workspace and its connection, this takes a second, overriding connection, unlike
	 * the one-direction setters that follow.
	 */
	public abstract void setWorkspaceCollaboration(IWorkspace workspace, IWorkspaceConnection wc, IWorkspaceConnection overridingWc,
			boolean collaborating, IProgressMonitor monitor) throws TeamRepositoryException;

	public abstract void setWorkspaceIncomingCollaboration(IWorkspace workspace, IWorkspaceConnection wc, boolean incoming,
			IProgressMonitor monitor) throws TeamRepositoryException;

	public abstract void setWorkspaceOutgoingCollaboration(IWorkspace workspace, IWorkspaceConnection wc, boolean outgoing,
			IProgressMonitor monitor) throws TeamRepositoryException;

	public abstract ILogicalConflictReport getLogicalConflictReport(IWorkspaceConnection wc, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/**
	 * Compares a source connection against a target connection and returns the change history sync
	 * report.
	 */
	public abstract IChangeHistorySyncReport getCompareReport(IWorkspaceConnection src, IWorkspaceConnection trg, IProgressMonitor monitor)
			throws TeamRepositoryException;

	public abstract void refresh(boolean includeall, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The result maps each connection to child connections, each with component handles. The added
	 * and removed component lists are passed in by the caller.
	 */
	public abstract Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> getComponentHierarchyChildren(
			Map<IWorkspaceConnection, List<IComponentHandle>> wcOverrideMap, boolean recurse, List<ComponentSyncDTO> addedComponents,
			List<ComponentSyncDTO> removedComponents);

}
