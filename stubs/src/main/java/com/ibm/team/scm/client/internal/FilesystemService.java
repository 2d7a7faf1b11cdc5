// Stand-in for the file system server: its repository service, answering from the in-memory source-control model.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.internal.ScmServer.Config;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

/**
 * The file system service of one repository. Only what the bundle's jobs have needed so far is
 * answered; the rest throws {@link UnsupportedOperationException}.
 */
public final class FilesystemService implements IFilesystemService {
	static {
		TeamRepository.register(IFilesystemService.class, repo -> new FilesystemService(ScmServer.of(repo)));
	}

	/** The latest level: symbolic links (2) and versionable properties (3) are served. */
	static final int LEVEL = 4;

	private final ScmServer server;

	FilesystemService(ScmServer server) {
		this.server = server;
	}

	public int getCompatabilityLevel(IRepositoryProgressMonitor monitor) {
		return LEVEL;
	}

	public IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		List<IComponentStateSummary> result = new ArrayList<>();
		synchronized (server) {
			for (Config c : server.ws((IWorkspaceHandle) context).configs.values()) {
				result.add(ScmServer.summary(server.handle(IComponent.ITEM_TYPE, c.component, null), c));
			}
		}
		return result.toArray(new IComponentStateSummary[0]);
	}

	private static UnsupportedOperationException notServed() {
		return new UnsupportedOperationException("Not served by the in-memory file system service"); //$NON-NLS-1$
	}

	public IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspace, IComponentHandle component, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public IChangeSetHandle[] getBlame(IBaselineHandle baseline, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public FileAreaUpdateReport2 incrementalFileLoadStream4(IWorkspaceHandle workspace, IUpdateReport delta, IComponentHandle[] excludedComponents, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspace, IItemConflictReport[] conflicts, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public LoadTree getFileTreeByVersionable(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public LoadTree getFileTreeByVersionable2(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public LoadTree getFileTreeByVersionable3(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public LoadTree getFileTreeByVersionable4(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ConflictResolutionReport applyAccepted(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ConflictResolutionReport applyAccepted2(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution2[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ConflictResolutionReport markAsMerged(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ConflictResolutionReport markAsMerged2(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public IChangeSetSummary[] interpretChanges(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public IChangeSetSummary[] interpretChanges2(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public ILogicalConflictReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public OverlapResponse[] detectOverlap(OverlapRequest[] requests, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle workspace, IWorkspaceHandle other, RemoteRepoDescriptor remote, IComponentHandle[] componentFilter, int compareFlags, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}

	public LocalChangeUndoReport localChangeUndo(IContextHandle context, IComponentHandle component, IVersionableHandle[] deletesToUndo, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) {
		throw notServed();
	}
}
