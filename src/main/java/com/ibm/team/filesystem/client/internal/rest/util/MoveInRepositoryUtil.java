/*
 * Static helpers that turn REST parameter objects into repository-side operations that delete
 * shared folders, move or rename folders, or move or rename file versionables in a workspace. Each
 * public entry point creates its result DTO first, then builds a dilemma handler that writes into
 * lists and dilemma objects held by that result. It then calls the matching prepareOperation
 * overload to fill in an operation, checks for cancellation and runs the operation. When the run
 * throws OperationCanceledException, the result is marked cancelled and still returned, so the
 * caller sees whatever the handlers recorded before the stop.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeleteFoldersOperation;
import com.ibm.team.filesystem.client.operations.IMoveFoldersOperation;
import com.ibm.team.filesystem.client.operations.IMoveVersionablesOperation;
import com.ibm.team.filesystem.client.operations.MoveFoldersDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveVersionablesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCommitDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveAcrossComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesAcrossComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesWithinComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveWithinComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRenameFolderRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRenameVersionableRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.DeleteFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.FilesystemRestClientDTOworkspaceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.MoveFoldersInWorkspaceResultDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class MoveInRepositoryUtil {
	/**
	 * Package-visible name string; the NON-NLS marker tells Eclipse string externalization tooling
	 * that this literal is not to be translated.
	 */
	static final String MOVE_FOLDERS = "moveFoldersInWorkspace"; //$NON-NLS-1$
	static final String DELETE_FOLDERS = "deleteFoldersInWorkspace"; //$NON-NLS-1$

	
	/**
	 * This method deletes folders from a workspace which were part of a component from the workspace.
	 * @param parms - parameter object to use
	 * @param progress - progress monitor
	 * @return result object
	 * @throws TeamRepositoryException
	 */
	public static DeleteFoldersInWorkspaceResultDTO deleteFoldersInWorkspace(ParmsDeleteFoldersInWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
		// Splits the caller's monitor into 100 ticks: 10 for the out-of-sync handler, 10 for
		// preparation and 75 for the run, so 5 ticks are never reported.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		// The result is created before the handlers because they are given its out-of-sync share
		// list and sandbox update dilemma, and they fill these in while the operation runs.
		DeleteFoldersInWorkspaceResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createDeleteFoldersInWorkspaceResultDTO();
		// The out-of-sync handler gets the request's out-of-sync instructions and records affected
		// shares straight into the result's list.
		OutOfSyncDilemmaHandler oosDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, result.getOutOfSyncShares(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), monitor.newChild(10));
		// A delete request carries no commit or update dilemma parameters, so nulls are passed for
		// those; the casts give each null a static type so the call resolves to this parameter
		// list, and only the sandbox update settings and the out-of-sync handler are real.
		CommitDilemmaHandler dilemmaHandler = CommitUtil.getCommitDilemmaHandler((ParmsCommitDilemmaHandler)null, (CommitDilemmaDTO)null, parms.sandboxUpdateDilemmaHandler, (SandboxUpdateDilemmaDTO)result.getSandboxUpdateDilemma(), (ParmsUpdateDilemmaHandler)null, (UpdateDilemmaDTO)null, oosDilemmaHandler);
		try {
			// Resolves the overload by the parameter type and builds the delete operation; unlike
			// the move paths, preparation sits inside the try block.
			IDeleteFoldersOperation op = prepareOperation(parms, dilemmaHandler, monitor.newChild(10));
			// Because this check is inside the try, a cancel seen before the run is reported
			// through the cancelled flag rather than thrown to the caller.
			if(monitor.isCanceled())
				throw new OperationCanceledException();
			op.run(monitor.newChild(75));
		} catch (OperationCanceledException e) {
			// Only cancellation is caught; TeamRepositoryException and other failures from
			// preparation or the run reach the caller.
			result.setCancelled(true);
		}
		
		
		return result;
	}
	
	/** 
	 * Prepare and configure a delete folders operation based on the client's command line request.
	 * 
	 * @param parms
	 * @param dilemmaHandler
	 * @param monitor
	 * @return the configured operation
	 * @throws TeamRepositoryException
	 */
	private static IDeleteFoldersOperation prepareOperation(ParmsDeleteFoldersInWorkspace parms, CommitDilemmaHandler dilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		// The commit dilemma handler is bound to the operation when it is created, so it must
		// exist before any request is added.
		IDeleteFoldersOperation op = IOperationFactory.instance.getDeleteFoldersOperation(dilemmaHandler);
		// Allocates one tick per project lookup plus 5 for adding the delete request; for 3
		// projects that is 8 ticks. projectsToDelete must not be null, and an empty array still
		// adds a request with no shareables.
		SubMonitor progress = SubMonitor.convert(monitor, parms.projectsToDelete.length+5);
		IShareable[] shareables = new IShareable[parms.projectsToDelete.length];
		for (int i = 0; i < parms.projectsToDelete.length; i++) {
			// Each project entry is resolved against the sandbox path, and the shareable array
			// keeps the same order as the input array.
			shareables[i] = ResourceUtil.findShareableFor(parms.sandboxPath, parms.projectsToDelete[i], progress.newChild(1));
		}
		// All shareables are added in a single request after every lookup has finished, using the
		// EXISTING_SHARED resolver constant.
		op.addDeleteRequest(shareables, IRepositoryResolver.EXISTING_SHARED, progress.newChild(5));
		// deleteContent is a Boolean that may be null; the null check comes before unboxing, so
		// null and false both turn content deletion off.
		if (parms.deleteContent != null && parms.deleteContent) {
			op.setDeleteContent(true);
		} else {
			op.setDeleteContent(false);
		}
		
		return op;
	}
	
	/**
	 * This method moves folders from one location to another in a workspace's history. No sandbox resources are moved.
	 * 
	 * @param parms
	 * @param progress
	 * @return result object
	 * @throws TeamRepositoryException
	 */
	public static MoveFoldersInWorkspaceResultDTO moveFoldersInWorkspace(ParmsMoveFoldersInWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		MoveFoldersInWorkspaceResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createMoveFoldersInWorkspaceResultDTO();
		// The handler is built first from the result's lists and dilemma objects, so every dilemma
		// the run raises is recorded on the returned DTO; building it takes 10 of the 100 ticks.
		MoveFoldersDilemmaHandler dilemmaHandler = getMoveFoldersDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(10));
		IMoveFoldersOperation op = prepareOperation(parms, dilemmaHandler, monitor.newChild(10));

		// This check is outside the try, so a cancel seen after preparation is thrown to the
		// caller and is not turned into the cancelled flag on the result.
		if(monitor.isCanceled())
			throw new OperationCanceledException();
		
		try {
			// run the operation, which can take a while.
			op.run(monitor.newChild(80));
		} catch (OperationCanceledException e) {
			// Only a cancel raised during the run reaches this catch; the result still holds what
			// the handlers recorded up to that point.
			result.setCancelled(true);
		}
		return result;
	}
	
	
	/**
	 * This method calculates the MoveFoldersDilemmaHandler to pass to the move folders operation.
	 * Each option is captured by a method in the DilemmaHandler. If a instruction is given use that
	 * instruction, otherwise the instruction depends on the request prompt parameter. If true, prompt
	 * the client by throwing an exception. If false throw a TeamRepository exception for the default
	 * prompt.
	 * @param parms
	 * @return the move folders dilemma handler
	 */
	private static MoveFoldersDilemmaHandler getMoveFoldersDilemmaHandler(final ParmsMoveFoldersInWorkspace parms, 
			final List outOfSyncShares,
			final List configurationsWithUncheckedInChanges,
			CommitDilemmaDTO commitDilemma,
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma, 
			UpdateDilemmaDTO updateDilemma,
			IProgressMonitor monitor) {
		// The instruction is worked out once, before the operation exists; every later
		// uncheckedInChanges callback returns this same value whatever configurations it receives.
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		// The sandbox update and update helpers each pair the request's handler settings with the
		// result DTO they report into, and the anonymous handler below delegates to them.
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma); 
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 
		// The monitor is used only here, so the 10 ticks the caller gives this method go to
		// building the out-of-sync handler.
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, monitor);
		// The commit handler is given every dilemma setting from the request and the same
		// out-of-sync handler, so commit-time and move-time out-of-sync cases share one handler
		// and one share list.
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);			
		
		// The anonymous handler keeps no state of its own; apart from uncheckedInChanges, each
		// callback returns or delegates to the final values captured above.
		MoveFoldersDilemmaHandler dilemmaHandler = new MoveFoldersDilemmaHandler() {
			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				// record the configurations and return the default response
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					// One DTO is made for each configuration that has unchecked-in changes; for
					// example, a map with two configurations holding 3 and 1 changes adds two
					// entries with counts 3 and 1.
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					// The result list is only appended to, never cleared, so a second callback
					// adds more entries rather than replacing the first ones.
					configurationsWithUncheckedInChanges.add(uncheckedInChanges);
				}
				// Returned even for an empty map, in which case nothing is recorded and the
				// precomputed instruction still decides how the operation goes on.
				return uncheckedInChangesInstruction;
			}

			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler()
					 {
				return outOfSyncDilemmaHandler;
			}

			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				// Backup handling is entirely up to the sandbox update helper built from the
				// request's sandbox update settings.
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				// Deleted-content decisions also come from the sandbox update helper, which
				// reports into the result's sandbox update dilemma.
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			@Override
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				// Shares that cannot be updated are handed to the update helper, which answers
				// from the request's update settings.
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}

			@Override
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				// Sibling shares to add are handled by the same update helper, so both update
				// dilemmas report into one UpdateDilemmaDTO.
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
		};
		return dilemmaHandler;
	}
	
	/** 
	 * Prepare and configure a move folders operation based on the client's command line request.
	 * 
	 * @param parms
	 * @param dilemmaHandler
	 * @param progress
	 * @return the configured operation
	 * @throws TeamRepositoryException
	 */
	private static IMoveFoldersOperation prepareOperation(ParmsMoveFoldersInWorkspace parms, MoveFoldersDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
		// The preparation share is split into 100 ticks, and each request array that is present
		// takes a 50-tick child of them.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IMoveFoldersOperation op = IOperationFactory.instance.getMoveFoldersOperation(dilemmaHandler);
		// Each request array is optional; a null array is skipped, and if all three are null the
		// operation is returned with no requests added.
		if (parms.moveAcrossComponentRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			// Resizing the child to the request count lets each request use exactly one tick; with
			// 4 requests, each connection lookup reports a quarter of the 50 ticks.
			iterProgress = iterProgress.setWorkRemaining(parms.moveAcrossComponentRequests.length);
			for (ParmsMoveAcrossComponentRequest request : parms.moveAcrossComponentRequests) {
				// A workspace connection is fetched for every request, even when several requests
				// name the same workspace.
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle sourceComponent = request.getSourceComponentHandle();
				IComponentHandle targetComponent = request.getTargetComponentHandle();
				IFolderHandle[] foldersToMove = request.getToMoveFolderHandles();				
				IFolderHandle[] parentsToMoveInto = request.getParentFolderHandles();
				// A cross-component move needs both components and both change set comments, one
				// for the source side and one for the target side.
				op.addMoveAcrossComponentRequest(workspaceConnection, sourceComponent, foldersToMove, targetComponent, parentsToMoveInto, request.sourceChangeSetComment, request.targetChangeSetComment);
			}
		}
		if (parms.moveWithinComponentRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			iterProgress = iterProgress.setWorkRemaining(parms.moveWithinComponentRequests.length);
			for (ParmsMoveWithinComponentRequest request : parms.moveWithinComponentRequests) {
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle sourceComponent = request.getComponentHandle();
				IFolderHandle[] foldersToMove = request.getToMoveFolderHandles();				
				IFolderHandle[] parentsToMoveInto = request.getParentFolderHandles();
				// A move within one component takes a single component and one change set comment.
				op.addMoveWithinComponentRequest(workspaceConnection, sourceComponent, foldersToMove, parentsToMoveInto, request.changeSetComment);
			}
		}
		if (parms.renameFolderRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			iterProgress = iterProgress.setWorkRemaining(parms.renameFolderRequests.length);
			for (ParmsRenameFolderRequest request : parms.renameFolderRequests) {
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle component = request.getComponentHandle();
				IFolderHandle[] foldersToRename = request.getRenameFolderHandles();				
				// The newNames array is passed to the operation as it is, together with the folder
				// handles it goes with.
				op.addRenameRequest(workspaceConnection, component, foldersToRename, request.newNames, request.changeSetComment);
			}
		}
		// Refresh and commit behaviour are set only after every request has been added, just
		// before the operation is returned for running.
		RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
		// Commit configuration reads the same pendingChangesDilemmaHandler that set the
		// unchecked-in changes instruction, so both follow one request setting.
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		return op;
	} 
	
	/**
	 * This method moves file versionables from one location to another in a workspace's history. No sandbox resources are moved.
	 * 
	 * @param parms
	 * @param progress
	 * @return result object
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	public static MoveFoldersInWorkspaceResultDTO moveVersionablesInWorkspace(ParmsMoveVersionablesInWorkspace parms, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		// Versionable moves reuse the move-folders result DTO type, so callers read both kinds of
		// move from one result shape.
		MoveFoldersInWorkspaceResultDTO result = FilesystemRestClientDTOworkspaceFactory.eINSTANCE.createMoveFoldersInWorkspaceResultDTO();
		// As with folders, the handler takes 10 ticks and records out-of-sync shares, unchecked-in
		// configurations and dilemmas into this result.
		MoveVersionablesDilemmaHandler dilemmaHandler = getMoveVersionablesDilemmaHandler(parms, result.getOutOfSyncShares(), result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), result.getSandboxUpdateDilemma(), result.getUpdateDilemma(), monitor.newChild(10));
		IMoveVersionablesOperation op = prepareOperation(parms, dilemmaHandler, monitor.newChild(10));

		// Outside the try, so a cancel seen here is thrown to the caller, while a cancel during
		// the run sets the cancelled flag.
		if(monitor.isCanceled())
			throw new OperationCanceledException();
		
		try {
			// run the operation, which can take a while.
			op.run(monitor.newChild(80));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		return result;
	}
	
	
	/**
	 * This method calculates the MoveVersionablesDilemmaHandler to pass to the move versionables operation.
	 * Each option is captured by a method in the DilemmaHandler. If a instruction is given use that
	 * instruction, otherwise the instruction depends on the request prompt parameter. If true, prompt
	 * the client by throwing an exception. If false throw a TeamRepository exception for the default
	 * prompt.
	 * @param parms
	 * @return the move versionables dilemma handler
	 */
	private static MoveVersionablesDilemmaHandler getMoveVersionablesDilemmaHandler(final ParmsMoveVersionablesInWorkspace parms, 
			final List outOfSyncShares,
			final List configurationsWithUncheckedInChanges,
			CommitDilemmaDTO commitDilemma,
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma, 
			UpdateDilemmaDTO updateDilemma,
			IProgressMonitor monitor) {
		// The same precomputed-instruction scheme as for folders: one value, fixed before the run,
		// answers every unchecked-in changes callback.
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma); 
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma); 
		// The 10 ticks given to this method are spent only on building the out-of-sync handler.
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, monitor);
		// The commit handler shares the out-of-sync handler, so every out-of-sync case lands in
		// one list on the result.
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, outOfSyncDilemmaHandler);			
		
		MoveVersionablesDilemmaHandler dilemmaHandler = new MoveVersionablesDilemmaHandler() {
			@Override
			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			@Override
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				// record the configurations and return the default response
				for (Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
					ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
					uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
					uncheckedInChanges.setChangeCount(entry.getValue().size());
					configurationsWithUncheckedInChanges.add(uncheckedInChanges);
				}
				// The returned instruction does not depend on the map's contents, so an empty map
				// gives the same answer as a full one.
				return uncheckedInChangesInstruction;
			}

			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler()
					 {
				return outOfSyncDilemmaHandler;
			}

			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			@Override
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			@Override
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}

			@Override
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
		};
		return dilemmaHandler;
	}
	
	
	/** 
	 * Prepare and configure a move versionables operation based on the client's command line request.
	 * 
	 * @param parms
	 * @param dilemmaHandler
	 * @param progress
	 * @return the configured operation
	 * @throws TeamRepositoryException
	 */
	private static IMoveVersionablesOperation prepareOperation(ParmsMoveVersionablesInWorkspace parms, MoveVersionablesDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		// As with folders, the dilemma handler is fixed when the operation is created, before any
		// request is added.
		IMoveVersionablesOperation op = IOperationFactory.instance.getMoveVersionablesOperation(dilemmaHandler);
		if (parms.moveAcrossComponentRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			// One tick per request; a present but empty array uses none of its 50-tick share.
			iterProgress = iterProgress.setWorkRemaining(parms.moveAcrossComponentRequests.length);
			for (ParmsMoveVersionablesAcrossComponentRequest request : parms.moveAcrossComponentRequests) {
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle sourceComponent = request.getSourceComponentHandle();
				IComponentHandle targetComponent = request.getTargetComponentHandle();
				// Versionable and parent folder handles are taken from the request at the call
				// itself, with both change set comments passed through.
				op.addMoveVersionablesAcrossComponentRequest(workspaceConnection, sourceComponent, request.getVersionableHandles(), targetComponent, request.getParentFolderHandles(), request.sourceChangeSetComment, request.targetChangeSetComment);
			}
		}
		if (parms.moveWithinComponentRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			iterProgress = iterProgress.setWorkRemaining(parms.moveWithinComponentRequests.length);
			for (ParmsMoveVersionablesWithinComponentRequest request : parms.moveWithinComponentRequests) {
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle sourceComponent = request.getComponentHandle();
				// The within-component move gets the versionable handles, the target parent
				// folders and one change set comment.
				op.addMoveWithinComponentRequest(workspaceConnection, sourceComponent, request.getVersionableHandles(), request.getParentFolderHandles(), request.changeSetComment);
			}
		}
		// This field holds rename requests for versionables in general, not only folders, as the
		// loop's element type shows.
		if (parms.renameFolderRequests != null) {
			SubMonitor iterProgress = monitor.newChild(50);
			iterProgress = iterProgress.setWorkRemaining(parms.renameFolderRequests.length);
			for (ParmsRenameVersionableRequest request : parms.renameFolderRequests) {
				IWorkspaceConnection workspaceConnection = request.workspace.getWorkspaceConnection(iterProgress.newChild(1));
				IComponentHandle component = request.getComponentHandle();
				op.addRenameRequest(workspaceConnection, component, request.getVersionableHandles(), request.newNames, request.changeSetComment);
			}
		}
		// As for folders, refresh and commit settings are applied after all requests have been
		// queued.
		RefreshUtil.configureRefresh(parms.preoperationRefresh, op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		return op;
	} 
}
