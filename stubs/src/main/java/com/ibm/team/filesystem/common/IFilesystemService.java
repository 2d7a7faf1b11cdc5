// Stand-in for the file system common library: the repository service behind file system views, loads and conflict resolution.
package com.ibm.team.filesystem.common;

import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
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
 * The methods with a number are later versions of the one without; the compatibility level tells
 * which the server has. The synchronization times, when given, are the states of the workspaces
 * the client knows.
 */
public interface IFilesystemService {
	int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @return the change sets that last changed each line of the file, in a workspace */
	IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspace, IComponentHandle component, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException;

	/** @return the change sets that last changed each line of the file, in a baseline */
	IChangeSetHandle[] getBlame(IBaselineHandle baseline, IFileItemHandle file, IChangeSetHandle changeSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @return what to change on disk to apply the delta to the workspace's files */
	FileAreaUpdateReport2 incrementalFileLoadStream4(IWorkspaceHandle workspace, IUpdateReport delta, IComponentHandle[] excludedComponents, boolean includeFileContents, int updatesToProcess,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspace, IItemConflictReport[] conflicts, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @param depth -1 for the whole subtrees, 0 for the versionables only, 1 with their children */
	LoadTree getFileTreeByVersionable(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	LoadTree getFileTreeByVersionable2(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	LoadTree getFileTreeByVersionable3(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	LoadTree getFileTreeByVersionable4(IContextHandle context, IComponentHandle component, IVersionableHandle[] versionables, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	ConflictResolutionReport applyAccepted(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException;

	ConflictResolutionReport applyAccepted2(IWorkspaceHandle workspace, ILogicalChange[] changes, ConflictResolution2[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException;

	ConflictResolutionReport markAsMerged(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	ConflictResolutionReport markAsMerged2(IWorkspaceHandle workspace, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	IChangeSetSummary[] interpretChanges(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	IChangeSetSummary[] interpretChanges2(IContextHandle context, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	ILogicalConflictReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	OverlapResponse[] detectOverlap(OverlapRequest[] requests, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @param remote the repository of the other workspace, or null if it is this one */
	IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle workspace, IWorkspaceHandle other, RemoteRepoDescriptor remote, IComponentHandle[] componentFilter, int compareFlags,
			IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/** @return what to change on disk to undo the deletions of the versionables */
	LocalChangeUndoReport localChangeUndo(IContextHandle context, IComponentHandle component, IVersionableHandle[] deletesToUndo, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException;
}
