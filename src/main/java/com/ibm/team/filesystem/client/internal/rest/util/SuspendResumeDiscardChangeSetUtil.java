/*
 * Resumes, suspends or discards a set of change sets in a workspace for a REST caller, and removes
 * suspended change sets from a repository. Resume, suspend and discard share one path: open the
 * workspace connection, create an empty result DTO, and build an anonymous dilemma handler that
 * writes each problem the operation reports into lists and sub-DTOs taken from that result. They
 * then configure and run the operation, and set the cancelled flag if it is cancelled. The result
 * is shared between the handler and the caller, so whatever the handler records during the run
 * comes back to the client. Removing suspended change sets goes straight to the workspace manager,
 * with no handler and no result.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDiscardOperation;
import com.ibm.team.filesystem.client.operations.IResumeOperation;
import com.ibm.team.filesystem.client.operations.ISuspendOperation;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDiscardChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsExternalTool;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMissingStorageMergerDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingChangesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveSuspendedChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResumeChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSuspendChangeSets;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DiscardResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.GapChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ResumeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.SuspendResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ConflictedChangeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Has only static methods and no fields, so calls share no state beyond the objects passed in.
 */
public class SuspendResumeDiscardChangeSetUtil {

	/**
	 * Spends 5 of 100 progress ticks opening the connection, 5 building the handler and 80 running
	 * the operation, so 10 ticks are never reported. A cancellation during the run does not throw:
	 * the result comes back marked cancelled, holding whatever the handler recorded until then. A
	 * TeamRepositoryException from any step propagates instead.
	 */
	public static final ResumeResultDTO resume(ParmsResumeChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException { 
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// Checks the parameters before any repository work, under the "postResume" name; suspend
		// and discard make no such call.
		parms.validate("postResume"); //$NON-NLS-1$
		
		IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(progress.newChild(5));
		List<IChangeSetHandle> changeSets = parms.getChangeSets();
		
		final ResumeResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createResumeResultDTO();
		// Passes the result's own lists and dilemma DTOs, so the handler's callbacks fill the
		// object this method returns. The lock lists here get no null check inside the handler,
		// unlike the overlap, gap and port lists.
		ResumeDilemmaHandler dilemmaHandler = getResumeDilemmaHandler(parms,
				result.getOutOfSyncShares(),
				result.getConfigurationsWithUncheckedInChanges(),
				result.getCommitDilemma(),
				result.getSandboxUpdateDilemma(),
				result.getUpdateDilemma(),
				result.getActiveChangeSetsOverlap(),
				result.getGap(),
				result.getChangeSetsBlockedByPortInProgress(),
				result.getLocksWereHeld(),
				result.getLocksToAcquire(),
				progress.newChild(5));
		
		// The operation asks this handler each time it meets a dilemma, and acts on the int
		// instruction or map the handler returns.
		IResumeOperation op = IOperationFactory.instance.getResumeOperation(dilemmaHandler);
		ParmsExternalTool tool = parms.externalTool;
		// Sets a file content merger only when the request names an external tool, passing its
		// file patterns and policy along with it.
		if (tool != null)
			op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);
		// Sets lock auto-acquire on the operation from the same flag that locksToAcquire in the
		// handler checks.
		op.setAutoAcquireLocks(parms.autoAcquireLocks);
		// Only tells the operation its target workspace and change sets; the work happens in run
		// below, after refresh and commit behaviour are configured.
		op.resume(wc, changeSets);
		RefreshUtil.configureRefresh(parms.preoperationRefresh,op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		
		// Catches only OperationCanceledException; other runtime exceptions from the run reach the
		// caller.
		try {
			op.run(progress.newChild(80));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		} 
		
		return result;
	}

	/**
	 * Builds each helper handler once. The anonymous handler captures them, together with the
	 * result lists and the instructions, and returns or uses them for the whole run. Resume alone
	 * also answers gap, port-in-progress, overlap, lock-acquire and auto-resolve dilemmas.
	 */
	private static ResumeDilemmaHandler getResumeDilemmaHandler(
			final ParmsResumeChangeSets parms, 
			final List outOfSyncShares,
			final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
			final CommitDilemmaDTO commitDilemma,
			final SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
			final UpdateDilemmaDTO updateDilemma,
			final List<ProblemChangeSetsDTO> activeChangeSetsOverlapEncountered,
			final List<GapChangeSetsDTO> gapEncountered,
			final List<ProblemChangeSetsDTO> changeSetsBlockedByPortInProgress,
			final List locksWereHeld,
			final List locksToAcquire,
			IProgressMonitor progress) throws TeamRepositoryException{

		// Wraps the caller's sandbox update and update settings with their result DTOs; the
		// handler forwards deleted-content, backup, inaccessible, sibling-share and preserve
		// questions to these two helpers.
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma);
		// Is built before the commit handler because that handler takes it as its last argument.
		// The same out-of-sync handler also goes to the mark-as-merged, apply-accepted and
		// auto-resolve handlers.
		OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler,updateDilemma,outOfSyncDilemmaHandler);
		// Is computed once here and returned unchanged by each uncheckedInChanges call, however
		// many configurations are reported.
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);
		int gapInstruction, portInProgressInstruction, activeChangeSetsOverlapInstruction;
		// With no resume dilemma settings, all three instructions take the literal 2 directly
		// rather than a value mapped through getInstruction.
		if (parms.resumeDilemmaHandler == null) {
			gapInstruction = 2;
			portInProgressInstruction = 2;
			activeChangeSetsOverlapInstruction = 2;
		} else {
			// Maps each direction string from the request to an instruction. The third argument is
			// the name of the matching request field.
			gapInstruction = WorkspaceUpdateUtil.getInstruction(parms.resumeDilemmaHandler.gapDirection, true, "gapDirection"); //$NON-NLS-1$
			portInProgressInstruction = WorkspaceUpdateUtil.getInstruction(parms.resumeDilemmaHandler.portInProgressDirection, true, "portInProgressDirection");			 //$NON-NLS-1$
			activeChangeSetsOverlapInstruction = WorkspaceUpdateUtil.getInstruction(parms.resumeDilemmaHandler.activeChangeSetsOverlapDirection, true, "activeChangeSetsOverlapDirection"); //$NON-NLS-1$
		}
		// Is a pending-changes handler for the conflict-resolution sub-handlers with its
		// instruction fixed to "continue". When the caller sent pending-changes settings, it
		// reuses their check-in options, commit handler and subcomponent instruction; otherwise
		// those stay unset.
		ParmsPendingChangesDilemmaHandler subHandler = new ParmsPendingChangesDilemmaHandler();
		subHandler.pendingChangesInstruction = "continue"; //$NON-NLS-1$
		if (parms.pendingChangesDilemmaHandler!=null) {
			subHandler.checkInOptions = parms.pendingChangesDilemmaHandler.checkInOptions;
			subHandler.commitDilemmaHandler = parms.pendingChangesDilemmaHandler.commitDilemmaHandler;
			subHandler.pendingChangesInSubcomponentsInstruction = parms.pendingChangesDilemmaHandler.pendingChangesInSubcomponentsInstruction;
		}
		
		// The mark-as-merged and apply-accepted handlers both receive this list, and it is not
		// copied into the result.
		List<ConflictedChangeDTO> missingRequiredChanges = new ArrayList<ConflictedChangeDTO>();
		// Passes the literals "no" and "continue" plus nulls for the slots this call leaves empty,
		// together with the same out-of-sync, sandbox and update settings as above.
		MarkAsMergedDilemmaHandler markAsMergeddilemmaHandler = ConflictResolutionUtil.getMarkAsMergedDilemmaHandler(null, parms.outOfSyncInstructions, outOfSyncShares, subHandler, null, commitDilemma, "no", missingRequiredChanges, "continue", null, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma, progress); //$NON-NLS-1$ //$NON-NLS-2$

		ApplyAcceptedDilemmaHandler applyAcceptedDilemmaHandler=ConflictResolutionUtil.getApplyAcceptedDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, "no", missingRequiredChanges, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler, updateDilemma,progress); //$NON-NLS-1$
		
		// Fixes the general storage merger instruction to "continue"; the list of missing storage
		// mergers is local and not returned.
		ParmsMissingStorageMergerDilemmaHandler missingStorageMergerHandler = new ParmsMissingStorageMergerDilemmaHandler(); 
		missingStorageMergerHandler.generalStorageMergerInstruction="continue"; //$NON-NLS-1$
		List missingStorageMergers = new ArrayList();
		
		// Combines the mark-as-merged, apply-accepted, backup, out-of-sync and storage-merger
		// handlers into the handler that getAutoResolveConflictsDilemmaHandler returns.
		AutoResolveConflictsDilemmaHandler autoResolveDilemmaHandler = ConflictResolutionUtil.getAutoResolveConflictDilemmaHandler(markAsMergeddilemmaHandler, applyAcceptedDilemmaHandler, sandboxUpdateDilemmaUtil.getBackupDilemmaHandler(), outOfSyncDilemmaHandler,
				missingStorageMergerHandler, parms.pendingChangesDilemmaHandler, commitDilemma, missingStorageMergers);
				
		final ResumeDilemmaHandler dilemmaHandler = new ResumeDilemmaHandler() {

			// Adds one DTO per configuration, holding the translated configuration and its change
			// count. For example, a map with two configurations holding 3 and 1 local changes adds
			// two DTOs with counts 3 and 1. With a null target list nothing is recorded, but the
			// precomputed instruction is still returned.
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				if (configurationsWithUncheckedInChanges != null) {
					Iterator<Map.Entry<ConfigurationFacade, Collection<ILocalChange>>> iterator = configurationToChangesMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry = iterator.next();
						ConfigurationWithUncheckedInChangesDTO uncheckedInChanges =  FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
						uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
						uncheckedInChanges.setChangeCount(entry.getValue().size());
						configurationsWithUncheckedInChanges.add(uncheckedInChanges);
					}
				}
				return uncheckedInChangesInstruction;
			}

			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}

			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}

			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}

			// A non-null Boolean from the update settings wins; a null one falls back to the
			// superclass default.
			public boolean isPreserveLocalChanges()
			{
				Boolean preserve = updateDilemmaUtil.getPreserveLocalChanges();
				if(preserve != null)
					return preserve.booleanValue();
				else
					return super.isPreserveLocalChanges();
			}

			// Records the overlapping change sets only when a list was provided. It always answers
			// with the instruction chosen earlier.
			public int activeChangeSetsOverlap(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> activeChangeSets) {
				if (activeChangeSetsOverlapEncountered != null) {				
					activeChangeSetsOverlapEncountered.add(CoreUtil.translateProblemChangeSetsDTO(workspace, activeChangeSets));
				}
				
				return activeChangeSetsOverlapInstruction;
			}

			// Translates the gap with the flag true, and adds it only when the gap list is
			// non-null.
			public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap) {
				if (gapEncountered != null) {
					gapEncountered.add(CoreUtil.translateGapProblemChangeSetsDTO(workspace, changeSetsWithGap, true));
				}
				
				return gapInstruction;
			}

			// Records each blocked group as one problem DTO when the list exists, and returns the
			// port-in-progress instruction chosen earlier.
			public int portInProgress(IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSets) {
				if (changeSetsBlockedByPortInProgress != null) {
					changeSetsBlockedByPortInProgress.add(CoreUtil.translateProblemChangeSetsDTO(workspaceConnection, changeSets));
				}
				
				return portInProgressInstruction;	
			}

			// Turns each lock entry into one DTO; getStreamLockReportDTO takes the connection
			// first and the report second.
			public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				Iterator<Map.Entry<IStreamLockReport, IWorkspaceConnection>> iterator = locks.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<IStreamLockReport, IWorkspaceConnection> lock = iterator.next();
					locksWereHeld.add(CoreUtil.getStreamLockReportDTO(lock.getValue(), lock.getKey()));
				}
				
			}

			// Records every lock whatever the flag says, then hands back the whole map only when
			// auto-acquire is on. For example, two locks with autoAcquireLocks false add two DTOs
			// and return an empty map.
			public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				Iterator<Map.Entry<IStreamLockReport, IWorkspaceConnection>> iterator = locks.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<IStreamLockReport, IWorkspaceConnection> lock = iterator.next();
					locksToAcquire.add(CoreUtil.getStreamLockReportDTO(lock.getValue(), lock.getKey()));
				}
				return parms.autoAcquireLocks ? locks : Collections.EMPTY_MAP;
			}
			
			// An explicit autoResolve value in the request overrides the superclass default; null
			// keeps that default.
			@Override
			public boolean isAutoResolveEnabled() {
				if (parms.autoResolve != null)
					return parms.autoResolve;
				return super.isAutoResolveEnabled();
			}
			
			@Override
			public AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler() {
				return autoResolveDilemmaHandler;
			}
			
		};
		return dilemmaHandler;
	}


	/**
	 * Follows the same path as resume but never validates the parameters. It spends 5 + 5 + 90
	 * ticks, so all 100 are used. Cancellation again marks the result rather than throwing.
	 */
	public static final SuspendResultDTO suspend(ParmsSuspendChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException { 
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(progress.newChild(5));
	
		
		List<IChangeSetHandle> changeSets = parms.getChangeSets();
		
		final SuspendResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createSuspendResultDTO();
		// Hands over only the lists suspend needs; the lock list collects locks the operation
		// proposes to release.
		SuspendDilemmaHandler dilemmaHandler = getSuspendDilemmaHandler(parms,
				result.getOutOfSyncShares(),
				result.getConfigurationsWithUncheckedInChanges(),
				result.getCommitDilemma(),
				result.getSandboxUpdateDilemma(),
				result.getUpdateDilemma(),
				result.getLocksToRelease(),
				progress.newChild(5));
		
		ISuspendOperation op = IOperationFactory.instance.getSuspendOperation(dilemmaHandler);
		// Sets lock auto-release on the operation from the same flag that locksToRelease in the
		// handler checks.
		op.setAutoReleaseLocks(parms.autoReleaseLocks);
		op.suspend(wc, changeSets);
		RefreshUtil.configureRefresh(parms.preoperationRefresh,op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
		
		// Other exceptions from the run propagate, leaving the partly filled result unreturned.
		try {
			op.run(progress.newChild(90));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		} 
		
		return result;
	}

	/**
	 * Is public, unlike the resume and discard builders. Its handler answers only unchecked-in,
	 * out-of-sync, commit, backup, sandbox, update and lock-release dilemmas, with no gap, overlap
	 * or auto-resolve callbacks.
	 */
	public static SuspendDilemmaHandler getSuspendDilemmaHandler(final ParmsSuspendChangeSets parms, final List outOfSyncShares, final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
			final CommitDilemmaDTO commitDilemma, final SandboxUpdateDilemmaDTO sandboxUpdateDilemma, final UpdateDilemmaDTO updateDilemma,final List locksToRelease,
			IProgressMonitor progress) throws TeamRepositoryException {
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma);
		OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler,updateDilemma,outOfSyncDilemmaHandler);
		// Is computed once, like in resume, and returned on every uncheckedInChanges call.
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);

		SuspendDilemmaHandler dilemmaHandler = new SuspendDilemmaHandler() {

			// Adds one DTO per configuration with its change count, or nothing when the list is
			// null, and returns the same instruction either way.
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				if (configurationsWithUncheckedInChanges != null) {
					Iterator<Map.Entry<ConfigurationFacade, Collection<ILocalChange>>> iterator = configurationToChangesMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry = iterator.next();
						ConfigurationWithUncheckedInChangesDTO uncheckedInChanges =  FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
						uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
						uncheckedInChanges.setChangeCount(entry.getValue().size());
						configurationsWithUncheckedInChanges.add(uncheckedInChanges);
					}
				}
				return uncheckedInChangesInstruction;
			}

			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}

			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}

			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}

			// Uses the update settings when they give an explicit answer, otherwise the superclass
			// default.
			public boolean isPreserveLocalChanges()
			{
				Boolean preserve = updateDilemmaUtil.getPreserveLocalChanges();
				if(preserve != null)
					return preserve.booleanValue();
				else
					return super.isPreserveLocalChanges();
			}
			
			// Records each proposed lock as a DTO, then returns the full map only when
			// autoReleaseLocks is set, else an empty map. The list itself gets no null check.
			public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				Iterator<Map.Entry<IStreamLockReport, IWorkspaceConnection>> iterator = locks.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<IStreamLockReport, IWorkspaceConnection> lock = iterator.next();
					locksToRelease.add(CoreUtil.getStreamLockReportDTO(lock.getValue(), lock.getKey()));
				}
				return parms.autoReleaseLocks ? locks : Collections.EMPTY_MAP;
			}			
		};
		return dilemmaHandler;
	}


	/**
	 * Works like suspend, with no parameter validation and a 5/5/90 tick split. It also sets
	 * whether work item links are removed before the discard target is set.
	 */
	public static final DiscardResultDTO discard(ParmsDiscardChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException { 
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(progress.newChild(5));
		List<IChangeSetHandle> changeSets = parms.getChangeSets();
		
		final DiscardResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createDiscardResultDTO();
		// Gives the handler the result's lists, so lock and dilemma reports from the run end up in
		// the returned DTO.
		DiscardDilemmaHandler dilemmaHandler = getDiscardDilemmaHandler(parms,
				result.getOutOfSyncShares(),
				result.getConfigurationsWithUncheckedInChanges(),
				result.getCommitDilemma(),
				result.getSandboxUpdateDilemma(),
				result.getUpdateDilemma(),
				result.getLocksToRelease(),
				progress.newChild(5));
		
		IDiscardOperation op = IOperationFactory.instance.getDiscardOperation(dilemmaHandler);
		// Both flags are set before discard and run, and are copied straight from the request.
		op.setRemoveWorkItemLinks(parms.removeWorkItemLinks);
		op.setAutoReleaseLocks(parms.autoReleaseLocks);
		op.discard(wc, changeSets);
		RefreshUtil.configureRefresh(parms.preoperationRefresh,op);
		CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);

		// Cancelling the run sets the cancelled flag and still returns the result.
		try {
			op.run(progress.newChild(90));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		} 
		
		return result;
	}

	/**
	 * Builds the same helper handlers as the suspend builder. The anonymous handler differs only
	 * in being a DiscardDilemmaHandler.
	 */
	private static DiscardDilemmaHandler getDiscardDilemmaHandler(final ParmsDiscardChangeSets parms, final List outOfSyncShares, final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges,
			final CommitDilemmaDTO commitDilemma, final SandboxUpdateDilemmaDTO sandboxUpdateDilemma, final UpdateDilemmaDTO updateDilemma,final List locksToRelease, IProgressMonitor progress) throws TeamRepositoryException {
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(parms.updateDilemmaHandler, updateDilemma);
		OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, outOfSyncShares, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
		final CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(parms.pendingChangesDilemmaHandler, commitDilemma, parms.sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, parms.updateDilemmaHandler,updateDilemma,outOfSyncDilemmaHandler);
		final int uncheckedInChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(parms.pendingChangesDilemmaHandler);

		DiscardDilemmaHandler dilemmaHandler = new DiscardDilemmaHandler() {

			// Records one DTO per configuration with its change count when the list exists, then
			// returns the precomputed instruction.
			public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> configurationToChangesMap) {
				if (configurationsWithUncheckedInChanges != null) {
					Iterator<Map.Entry<ConfigurationFacade, Collection<ILocalChange>>> iterator = configurationToChangesMap.entrySet().iterator();
					while(iterator.hasNext()) {
						Map.Entry<ConfigurationFacade, Collection<ILocalChange>> entry = iterator.next();
						ConfigurationWithUncheckedInChangesDTO uncheckedInChanges =  FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
						uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
						uncheckedInChanges.setChangeCount(entry.getValue().size());
						configurationsWithUncheckedInChanges.add(uncheckedInChanges);
					}
				}
				return uncheckedInChangesInstruction;
			}

			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}

			public CommitDilemmaHandler getCommitDilemmaHandler() {
				return commitDilemmaHandler;
			}
			
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}

			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}

			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}

			// Prefers the explicit preserve setting from the request and falls back to the
			// superclass when it is null.
			public boolean isPreserveLocalChanges()
			{
				Boolean preserve = updateDilemmaUtil.getPreserveLocalChanges();
				if(preserve != null)
					return preserve.booleanValue();
				else
					return super.isPreserveLocalChanges();
			}
			
			// Records every lock, then returns the whole map or an empty one depending on
			// autoReleaseLocks; locks are recorded even when none will be released.
			public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(Map<IStreamLockReport, IWorkspaceConnection> locks) {
				Iterator<Map.Entry<IStreamLockReport, IWorkspaceConnection>> iterator = locks.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<IStreamLockReport, IWorkspaceConnection> lock = iterator.next();
					locksToRelease.add(CoreUtil.getStreamLockReportDTO(lock.getValue(), lock.getKey()));
				}
				return parms.autoReleaseLocks ? locks : Collections.EMPTY_MAP;
			}
				
		};
		return dilemmaHandler;
	}


	/**
	 * Validates the request, then works directly against the repository named by URL. No workspace
	 * connection is involved, and nothing is returned. Only 80 of 100 ticks are handed to the
	 * removal, and cancellation or repository errors propagate to the caller.
	 */
	public static final void removeSuspended(ParmsRemoveSuspendedChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException { 
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		parms.validate("postRemoveSuspendedChangeSets"); //$NON-NLS-1$
		
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
		// Builds change set handles from the item ids for that repository; the cast assumes
		// createHandles returned a list of change set handles.
		List<IChangeSetHandle> changeSets = (List<IChangeSetHandle>) CommonUtil.createHandles(IChangeSet.ITEM_TYPE, parms.repositoryUrl, parms.changeSetItemIds);
		// Removes the given change sets from the suspended state through the workspace manager for
		// that repository.
		wm.removeSuspended(changeSets, progress.newChild(80));
	}

	
}
