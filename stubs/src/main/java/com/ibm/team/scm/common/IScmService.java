// Stand-in for the source-control common library: the source-control service of the server.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

public interface IScmService {
	/** Stands for leaving a workspace's visibility as it is; compared by identity. */
	IReadScope DEFAULT_VISIBILITY = new IReadScope() {
	};

	/** Stands for leaving a workspace's owner as it is; compared by identity. */
	IAuditableHandle NOOP_OWNER = new NoOwner();

	/** The options of a related artifacts fetch asking for incoming links only. */
	String[] FETCH_INCOMING_LINKS_ONLY = { "FETCH_INCOMING_LINKS" }; //$NON-NLS-1$

	/** The class of {@link IScmService#NOOP_OWNER}. */
	final class NoOwner extends ItemHandle implements IAuditableHandle {
		NoOwner() {
		}
	}

	boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @param components the components, or none for all of the workspace */
	WorkspaceComponentState[] getWorkspaceComponentStateForComponents(IWorkspaceHandle workspace, IComponentHandle[] components, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * @param to the point in history to compare to, or null for the workspace as it is
	 * @param syncTimes the times the client is in sync with, or null
	 * @return how the components changed from the first point in history to the second
	 */
	IUpdateReport compareHistoryConfigurations(IHistoryReference from, IWorkspaceHandle workspace, IHistoryReference to, int flags, IComponentHandle[] components, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the external links of the versionable state */
	ExternalLinkEntry[] getExternalLinks(IVersionableHandle versionable, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;
}
