/*
 * Turns a REST check-in request into one ICheckinOperation, runs it, and reports the outcome
 * through a CheckInResultDTO. checkInChanges first builds the out-of-sync handler and the commit
 * dilemma handler. It then lets getCommitOp create the operation, apply the check-in options,
 * queue the versionable, path and component requests through the addRequest overloads, and
 * configure the pre-operation refresh. The commit dilemma handler from getCommitDilemmaHandler
 * answers the operation's callbacks with codes decoded by getInstruction. It records affected
 * items into dilemma DTOs owned by the same result that collects the committed change sets. The
 * other public methods expose the instruction decoding and the check-in option setup to other
 * callers.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.ICheckinOptions;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInOptions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInShareablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInVersionablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCommitDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingChangesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SymlinkWarningDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 *	The combined capability to check-in resources and configurations
 */
public class CommitUtil {
	
	/**
	 * Checks-in changes within the requested resources according to the parameters specified
	 * and the current state of the repository
	 * 
	 * @param parms the checkin request
	 * @param mon the progress monitor
	 * @return The result of the checkin
	 * @throws TeamRepositoryException
	 */
	public static CheckInResultDTO checkInChanges(ParmsCheckInChanges parms, IProgressMonitor mon) throws TeamRepositoryException {
		// The 100 units are split as 5 for the out-of-sync handler, 1 for building the operation
		// and 80 for running it, leaving 14 unclaimed.
		SubMonitor monitor = SubMonitor.convert(mon, 100);
		CheckInResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createCheckInResultDTO();

		// The handler writes out-of-sync shares and sandbox update dilemmas into lists owned by
		// the result, so whatever it finds is returned to the caller without further copying.
		OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(parms.outOfSyncInstructions, result.getOutOfSyncShares(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), monitor.newChild(5));
		
		// Every dilemma DTO passed here comes from the same result, so callbacks made during the
		// run fill in that result's commit, sandbox update and update dilemmas.
		CommitDilemmaHandler commitDilemmaHandler = getCommitDilemmaHandler(parms.commitDilemmaHandler, result.getCommitDilemma(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
				parms.updateDilemmaHandler, result.getUpdateDilemma(), outOfSyncDilemmaHandler);
		try
		{
			// Building the operation sits inside the try, so a cancellation raised while requests
			// are gathered is reported the same way as one raised during the run.
			ICheckinOperation commitOp = getCommitOp(parms, commitDilemmaHandler, monitor.newChild(1));
			if(commitOp != null)
			{
				commitOp.run(monitor.newChild(80));
				// Only the item UUIDs of the committed change sets are copied into the result, not
				// the handles themselves.
				for(IChangeSetHandle changeSetHandle: commitOp.getCommittedChangeSets()){
					result.getChangeSetsCommitted().add(changeSetHandle.getItemId().getUuidValue());
				}
			}
		} 
		catch(OperationCanceledException e)
		{
			// Cancellation is not rethrown; the caller gets the partly filled result with the
			// cancelled flag set, including any dilemmas recorded before the cancel.
			result.setCancelled(true);
		}
		return result;
	}

	/**
	 * Creates a check-in operation for existing shared repositories and queues every request from
	 * parms on it; nothing is checked in until the caller runs the returned operation.
	 */
	private static ICheckinOperation getCommitOp(ParmsCheckInChanges parms, CommitDilemmaHandler commitDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
	
		ICheckinOperation commitOp = IOperationFactory.instance.getCheckinOperation(commitDilemmaHandler, IRepositoryResolver.EXISTING_SHARED);
		
		// Options are applied before any request is queued, so the atomic or non-atomic mode is
		// already set when requests arrive.
		configureCommit(parms.checkInOptions, commitOp);
		// Each request of any kind gets one unit of this monitor. For example, 2 versionable
		// requests, 3 path requests and no components give a total of 5, and a null array counts
		// as zero.
		int total = 0;
		total += parms.versionables == null ? 0 : parms.versionables.length;
		total += parms.paths == null ? 0 : parms.paths.length;
		total += parms.components == null ? 0 : parms.components.length;
		SubMonitor subMonitor = SubMonitor.convert(monitor, total);

		// Requests are queued in a fixed order: versionables, then sandbox paths, then whole
		// components.
		if(parms.versionables != null) {
			for(ParmsCheckInVersionablesRequest request: parms.versionables) {
				addRequest(commitOp, request, subMonitor.newChild(1));
			}
		}
		
		if(parms.paths != null) {
			for(ParmsCheckInShareablesRequest request: parms.paths) {
				addRequest(commitOp, request, subMonitor.newChild(1));
			}
		}
		
		if(parms.components != null) {
			for(ParmsCheckInComponentRequest request: parms.components) {
				addRequest(commitOp, request, subMonitor.newChild(1));
			}
		}
		// Refresh settings are applied last, after all requests have been queued on the operation.
		RefreshUtil.configureRefresh(parms.preoperationRefresh, commitOp);
		return commitOp;
	}

	/**
	 * Resolves each relative path under the request's sandbox root to a shareable and queues all
	 * of them in one check-in request for the request's change set. The first path with no
	 * resource type or no share aborts the whole request with a TeamRepositoryException, so
	 * nothing from this request is queued.
	 */
	private static void addRequest(ICheckinOperation commitOp, ParmsCheckInShareablesRequest parms, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		ILocation sandboxPath = new PathLocation(new Path(parms.sandboxPath));

		ArrayList<IShareable> shareableToCommit = new ArrayList<IShareable>(parms.resourcesToCheckIn.length);
		// Two units per resource cover the type lookup and the share lookup, plus 1 for the flush
		// and 4 for queuing; with 3 resources the total is 3 * 2 + 5 = 11.
		SubMonitor subMonitor = SubMonitor.convert(monitor, parms.resourcesToCheckIn.length * 2 + 5);
		for (int i = 0; i < parms.resourcesToCheckIn.length; i++) {
			// A path such as "src/a.txt" is split into its segments and appended to the sandbox
			// root, so resources are always located relative to that sandbox.
			IRelativeLocation toCheckIn = new RelativeLocation(new Path(parms.resourcesToCheckIn[i]).segments());
			ILocation path = sandboxPath.append(toCheckIn);
			ResourceType resourceType = CommonUtil.getResourceType(path, subMonitor.newChild(1));
			// A null resource type stops the request with a message naming the path exactly as the
			// request gave it.
			if (resourceType == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.CommitUtil_1, parms.resourcesToCheckIn[i])); 
			}
			IShareable shareable = new Shareable(sandboxPath, toCheckIn, resourceType);
			IShare share = shareable.getShare(subMonitor.newChild(1));
			// A resource that resolves but has no share cannot be checked in, so it also fails the
			// request.
			if (share == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.CommitUtil_2, parms.resourcesToCheckIn[i])); 
			}
			shareableToCommit.add(shareable);
		}
		// The ignore manager is flushed for exactly the shareables about to be queued, before the
		// operation receives them.
		SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareableToCommit, subMonitor.newChild(1));
		
		IShareable[] shareables = shareableToCommit.toArray(new IShareable[shareableToCommit.size()]);
		IChangeSetHandle changeSet = parms.getChangeSetHandle();
		// A null new change set comment becomes an empty string through getComment.
		commitOp.requestCheckin(shareables, changeSet, getComment(parms.newChangeSetComment), subMonitor.newChild(4));
	}

	/**
	 * Queues every shareable rooted by a share of the given workspace and component configuration;
	 * if no shares exist, the request is still made with an empty array. The 100 units go 5 to the
	 * connection, 25 to the share lookup, 5 to the flush and 65 to queuing.
	 */
	private static void addRequest(ICheckinOperation commitOp, ParmsCheckInComponentRequest request, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		ArrayList<IShareable> shareableToCommit = new ArrayList<IShareable>();
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection workspace = request.workspace.getWorkspaceConnection(subMonitor.newChild(5));
		IComponentHandle component = request.getComponentHandle();
		Collection<IShare> shares = SharingManager.getInstance().getShares(new ConfigurationFacade(workspace, component), subMonitor.newChild(25));
		for (IShare share : shares) {
			shareableToCommit.add(share.getShareable());
		}
		SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(shareableToCommit, subMonitor.newChild(5));
	
		IShareable[] shareables = shareableToCommit.toArray(new IShareable[shareableToCommit.size()]);
		IChangeSetHandle changeSet = request.getChangeSetHandle();
		commitOp.requestCheckin(shareables, changeSet, getComment(request.newChangeSetComment), subMonitor.newChild(65));
	}

	/**
	 * Checks in only the pending local changes whose target item ids appear in the request. Ids
	 * with no matching pending change are skipped silently, and if none match, no check-in is
	 * requested at all. Progress splits 10 for the connection, 5 for the flush, 25 for gathering
	 * changes and 60 for queuing.
	 */
	private static void addRequest(ICheckinOperation commitOp, ParmsCheckInVersionablesRequest request, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection workspace = request.workspace.getWorkspaceConnection(subMonitor.newChild(10));
		IComponentHandle component = request.getComponentHandle();
		// Unlike the other two request kinds, this flush is not limited to a list of shareables,
		// and it runs before the local changes are read.
		SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(null, subMonitor.newChild(5));
		HashMap<UUID, ILocalChange> localChanges = getLocalChanges(workspace, component, subMonitor.newChild(25));
		ArrayList<ILocalChange> changesToCheckIn = new ArrayList<ILocalChange>(request.versionablesToCheckIn.length);
		for (int i = 0; i < request.versionablesToCheckIn.length; i++) {
			// Each requested id is parsed with UUID.valueOf and looked up in the map built by
			// getLocalChanges.
			ILocalChange change = localChanges.get(UUID.valueOf(request.versionablesToCheckIn[i]));
			if (change != null) {
				changesToCheckIn.add(change);
			}
		}
		if(!changesToCheckIn.isEmpty())
		{
			IChangeSetHandle changeSet = request.getChangeSetHandle();
			commitOp.requestCheckin(changesToCheckIn.toArray(new ILocalChange[changesToCheckIn.size()]), changeSet, getComment(request.newChangeSetComment), subMonitor.newChild(60));
		}
	}

	/**
	 * Maps a null comment to the empty string so that requestCheckin always receives a non-null
	 * comment.
	 */
	private static String getComment(String newChangeSetComment) {
		return newChangeSetComment == null ? "" : newChangeSetComment; 
	}
	
	/**
	 * Collects the pending changes of every sandbox holding the workspace and component, keyed by
	 * the item id of each change's target. If two sandboxes report a change for the same item, the
	 * later sandbox's change replaces the earlier one in the map.
	 */
	private static HashMap<UUID, ILocalChange> getLocalChanges(IWorkspaceConnection workspace, IComponentHandle component, IProgressMonitor monitor) throws FileSystemException {
		HashMap<UUID, ILocalChange> result = new HashMap<UUID, ILocalChange>();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		Collection<ISandbox> sandboxes = FileSystemCore.getSharingManager().getSandboxes(new ConfigurationFacade(workspace, component), progress.newChild(10));
		// After 10 units for finding sandboxes, the remaining work is reset to 10 per sandbox.
		// With 3 sandboxes that is 30 units; with none it is 0, the loop does nothing and the map
		// stays empty.
		progress.setWorkRemaining(10 * sandboxes.size());
		for (ISandbox sandbox : sandboxes) {
			ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
			// Each sandbox is synchronized before its pending changes are read by
			// getPendingChanges.
			lcm.syncPendingChanges(workspace.getContextHandle(), component, sandbox, progress.newChild(10));
			
			
			ILocalChange[] pendingChanges = lcm.getPendingChanges(workspace.getContextHandle(), component, sandbox);
			for (ILocalChange change : pendingChanges) {
				result.put(change.getTarget().getItemId(), change);
			}
		}
		return result;
	}

	
	/**
	 * Create a CommitDilemmaHandler to wrap the handlers relevant for the commit method
	 * 
	 * @param commitDilemmaInstructions
	 * @param commitDilemma
	 * @param sandboxUpdateDilemmaHandler
	 * @param sandboxUpdateDilemma
	 * @param updateDilemmaHandler
	 * @param updateDilemma
	 * @param oosDilemmaHandler
	 * @return
	 */
	public final static CommitDilemmaHandler getCommitDilemmaHandler( final ParmsCommitDilemmaHandler commitDilemmaInstructions,
	 												final CommitDilemmaDTO commitDilemma,
													ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler,
													SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
													ParmsUpdateDilemmaHandler updateDilemmaHandler,
													UpdateDilemmaDTO updateDilemma,
													OutOfSyncDilemmaHandler oosDilemmaHandler)
	{
		// The choice between the given handler and OutOfSyncDilemmaHandler.getDefault() is made
		// once and stays fixed for the life of the returned handler.
		final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = oosDilemmaHandler == null ? OutOfSyncDilemmaHandler.getDefault() : oosDilemmaHandler;
		
		// These helpers are built once and captured by the anonymous handler, so every callback
		// during one commit shares the same state and DTOs.
		final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
		
		final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(updateDilemmaHandler, updateDilemma);
		
		// Both the instruction and the failure list are passed as null when their sources are
		// absent.
		final ResourceUtil.LineDelimiterErrorHandler lineDelimiterErrorHandler = new ResourceUtil.LineDelimiterErrorHandler(commitDilemmaInstructions == null ? null : commitDilemmaInstructions.lineDelimiterDilemmaHandler,
										commitDilemma == null ? null : commitDilemma.getLineDelimiterFailures());
			
		// Without an explicit encoding instruction, the error handler is built from the failure
		// list alone.
		final EncodingErrorHandler encodingErrorHandler;
		if(commitDilemmaInstructions != null && commitDilemmaInstructions.encodingDilemmaHandler != null)
		{
			encodingErrorHandler = new EncodingErrorHandler(commitDilemmaInstructions.encodingDilemmaHandler,
					commitDilemma == null ? null : commitDilemma.getEncodingFailures());
		} 
		else
		{
			encodingErrorHandler = new EncodingErrorHandler(commitDilemma == null ? null : commitDilemma.getEncodingFailures());
		}
		
		// 2 is the fail instruction
		final int nonPatchShareablesInstruction;
		// Instructions are decoded here, when the handler is created, so an unknown string raises
		// IllegalArgumentException at construction rather than inside a callback.
		if(commitDilemmaInstructions != null && commitDilemmaInstructions.nonPatchShareablesInstruction != null)
			nonPatchShareablesInstruction = getInstruction(commitDilemmaInstructions.nonPatchShareablesInstruction, "nonPatchShareablesInstruction");  //$NON-NLS-1$
		else
			nonPatchShareablesInstruction = 2;
		
		final int localConflictsInstruction;
		if(commitDilemmaInstructions != null && commitDilemmaInstructions.localConflictsInstruction != null)
			localConflictsInstruction = getInstruction(commitDilemmaInstructions.localConflictsInstruction, "localConflictsInstruction");  //$NON-NLS-1$
		else
			localConflictsInstruction = 2;
		
		final int predecessorDeletedInstruction;
		if(commitDilemmaInstructions != null && commitDilemmaInstructions.predecessorContentDeletedInstruction != null)
			predecessorDeletedInstruction = getInstruction(commitDilemmaInstructions.predecessorContentDeletedInstruction, "predecessorContentDeletedInstruction");  //$NON-NLS-1$
		else
			predecessorDeletedInstruction = 2;
		
		// Each callback either delegates to a helper built above or records the affected
		// shareables in commitDilemma and returns a precomputed instruction code.
		final CommitDilemmaHandler commitDilemmaHandler = new CommitDilemmaHandler()
		{
			
			@Override
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}
			
			@Override
			public int lineDelimiterErrors( Collection<? extends ILineDelimiterUploadFailure> failedFiles, IProgressMonitor monitor) throws FileSystemException {
				return lineDelimiterErrorHandler.lineDelimiterErrors(failedFiles, monitor);
			}

			@Override
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}

			@Override
			public int encodingErrors(
					Collection<? extends IEncodingUploadFailure> failedUploads,
					IProgressMonitor monitor) {
				try
				{
					// Detailed instructions are applied first. Only the failures they leave over
					// go to the inherited default handling, and only when the error handler asks
					// for it.
					Collection<? extends IEncodingUploadFailure> remainingFailures = encodingErrorHandler.applyDetailedInstructions(failedUploads);
					if(!remainingFailures.isEmpty() && encodingErrorHandler.isPerformDefault())
						super.encodingErrors(remainingFailures, monitor);
					// All original failures are scanned, not just the leftovers: if any failure
					// still has no direction, the handler's direction is returned, otherwise 0.
					for(IEncodingUploadFailure failure: failedUploads)
					{
						if(!failure.hasDirection())
						{
							return encodingErrorHandler.getDirection();
						}
					}
					return 0;
				}
				finally
				{
					// Failures are recorded in finally so they reach the DTO even if the default
					// handling throws.
					encodingErrorHandler.recordUploadFailures(failedUploads);
				}
			}
			
			// Set by unsupportedOutOfSync and checked in commitComplete, this flag is never
			// cleared. One unsupported out-of-sync shareable therefore makes completion fail for
			// this handler. volatile makes a write from one thread visible to a later read in
			// another.
			volatile boolean gotUnsupportedOutOfSync = false;
			
			@Override
			public void unsupportedOutOfSync(IShareable s, IProgressMonitor prog) {
				gotUnsupportedOutOfSync  = true;
			}
			
			@Override
			public void commitComplete() throws TeamRepositoryException {
				if(gotUnsupportedOutOfSync)
				{
					// The error is deferred to commitComplete instead of being thrown from
					// unsupportedOutOfSync itself.
					throw new TeamRepositoryException(new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CommitUtil_UNSUPPORTED_REFRESH_MESSAGE)));
				}
			}

			@Override
			public void linkWarnings(boolean anyBrokenLinks,
					boolean anyNonInteroperableLinks,
					IShareable[] shareables, String[] targets, Boolean[] directoryLinks, 
					Boolean[] broken, Boolean[] nonInteroperable) {
				// With no DTO to fill, link warnings are dropped.
				if (commitDilemma == null) {
					return;
				}
				// The five arrays are read in parallel by index, so each must have an entry for
				// every shareable. A link that is both broken and non-interoperable is added to
				// both lists as two separate DTOs.
				for (int i = 0; i < shareables.length; i++) {
					if (broken[i]) {
						commitDilemma.getBrokenLinks().add(translateSymlinkWarning(shareables[i], targets[i], directoryLinks[i]));
					}
					if (nonInteroperable[i]) {
						commitDilemma.getNonInteroperableLinks().add(translateSymlinkWarning(shareables[i], targets[i], directoryLinks[i]));
					}
				}
			}
			
			// Records the shareables only when a DTO exists, but always returns the instruction
			// decoded when the handler was built, which is 2 when none was given.
			@Override
			public int nonPatchShareables(
					Collection<IShareable> nonPatchShareables) {
				if (commitDilemma != null) {
					for (IShareable shareable : nonPatchShareables) {
						commitDilemma.getNonPatchShareables().add(CoreUtil.translateShareable(shareable));
					}
				}
				return nonPatchShareablesInstruction;
			}
			@Override
			public int predecessorContentDeletedErrors(
					Collection<IShareable> failedUploads) {
				if (commitDilemma != null) {
					for (IShareable shareable : failedUploads) {
						commitDilemma.getPredecessorDeletedShareables().add(CoreUtil.translateShareable(shareable));
					}
				}
				return predecessorDeletedInstruction;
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
			
			@Override
			public int localConflicts(List<IShareable> conflictedLocalChanges) {
				if(commitDilemma != null) {
					for (IShareable shareable : conflictedLocalChanges) {
						commitDilemma.getLocalConflictShareables().add(CoreUtil.translateShareable(shareable));
					}
				}
				return localConflictsInstruction;
			}
		};
		return commitDilemmaHandler;
	}
	/**
	 * Builds a warning DTO from the shareable's local path and its sandbox root as strings,
	 * tagging the link type as "directory" or "file".
	 */
	public static SymlinkWarningDTO translateSymlinkWarning(IShareable shareable, String target, boolean directoryLink) {
		SymlinkWarningDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createSymlinkWarningDTO();
		result.setTarget(target);
		result.setLocation(shareable.getLocalPath().toString());
		result.setSandboxLocation(shareable.getSandbox().getRoot().toString());
		result.setType(directoryLink ? "directory" : "file");  //$NON-NLS-1$//$NON-NLS-2$
		return result;
	}
	/**
	 * Get the equivalent instruction for a pending changes dilemma
	 * @param changeDilemmaHandlerParm
	 * @param defaultValue
	 * @return
	 */
	public static int getUncheckedInChangesInstruction(ParmsPendingChangesDilemmaHandler changeDilemmaHandlerParm, int defaultValue)
	{
		// The default applies only when no parameters are given at all. A non-null parameter whose
		// pendingChangesInstruction is null gets 2 from getInstruction, so with a default of 0 the
		// result is still 2.
		int uncheckedInChangesInstruction = defaultValue;
		if(changeDilemmaHandlerParm != null)
			uncheckedInChangesInstruction = getInstruction(changeDilemmaHandlerParm.pendingChangesInstruction, "pendingChangesInstruction"); //$NON-NLS-1$
		return uncheckedInChangesInstruction;
	}
	
	/**
	 * Get the equivalent instruction for a pending changes dilemma in subcomponents
	 * @param changeDilemmaHandlerParm
	 * @param defaultValue
	 * @return
	 */
	public static int getUncheckedInChangesSubcomponentsInstruction(ParmsPendingChangesDilemmaHandler changeDilemmaHandlerParm, int defaultValue)
	{
		// As with the top-level instruction, a non-null parameter with a null subcomponent
		// instruction yields 2 rather than defaultValue.
		int uncheckedInChangesInSubcomponentsInstruction = defaultValue;
		if(changeDilemmaHandlerParm != null)
			uncheckedInChangesInSubcomponentsInstruction = getInstruction(changeDilemmaHandlerParm.pendingChangesInSubcomponentsInstruction, "pendingChangesInSubcomponentsInstruction"); //$NON-NLS-1$
		return uncheckedInChangesInSubcomponentsInstruction;
	}
	
	/**
	 * Get the equivalent instruction for a pending changes dilemma
	 * @param changeDilemmaHandlerParm
	 * @return
	 */
	public static int getUncheckedInChangesInstruction(ParmsPendingChangesDilemmaHandler changeDilemmaHandlerParm)
	{
		// Falls back to 2, the fail instruction, when no parameters are supplied.
		return getUncheckedInChangesInstruction(changeDilemmaHandlerParm, 2);
	}
	
	/**
	 * Get the equivalent instruction for a pending changes dilemma in subcomponents
	 * @param changeDilemmaHandlerParm
	 * @return
	 */
	public static int getUncheckedInChangesSubcomponentsInstruction(ParmsPendingChangesDilemmaHandler changeDilemmaHandlerParm)
	{
		return getUncheckedInChangesSubcomponentsInstruction(changeDilemmaHandlerParm, 2);
	}
	
	// Maps continue to 0, cancel to 1, fail (or null) to 2 and no to 3
	private static int getInstruction(String instruction, String message)
	{
		// Matching is exact and case-sensitive, so "Continue" throws. The message argument only
		// names the field in the exception text.
		int uncheckedInChangesInstruction = 2;
		if("continue".equals(instruction)) //$NON-NLS-1$
			uncheckedInChangesInstruction = 0;
		else if(instruction == null)
			uncheckedInChangesInstruction = 2;
		else if("cancel".equals(instruction)) //$NON-NLS-1$
			uncheckedInChangesInstruction = 1;
		else if("fail".equals(instruction)) //$NON-NLS-1$
			uncheckedInChangesInstruction = 2;
		else if("no".equals(instruction)) //$NON-NLS-1$
			uncheckedInChangesInstruction = 3;
		else
			throw new IllegalArgumentException("The value of " + message + " must be one of cancel, continue, no or fail");  //$NON-NLS-1$ //$NON-NLS-2$
		return uncheckedInChangesInstruction;
	}
	
	/**
	 * Create a CommitDilemmaHandler based on a {@link ParmsPendingChangesDilemmaHandler}
	 * @param pendingChangesDilemmaHandler
	 * @param commitDilemma
	 * @param sandboxUpdateDilemmaHandlerParms
	 * @param sandboxUpdateDilemma
	 * @param configurationUpdateDilemmaHandlerParms
	 * @param updateDilemma
	 * @param oosDilemmaHandler
	 * @return
	 */
	public static CommitDilemmaHandler getCommitDilemmaHandler(ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler,
			CommitDilemmaDTO commitDilemma,
			ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandlerParms,
			SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
			ParmsUpdateDilemmaHandler configurationUpdateDilemmaHandlerParms, 
			UpdateDilemmaDTO updateDilemma, OutOfSyncDilemmaHandler oosDilemmaHandler) 
	{
		
		// The explicit cast selects the ParmsCommitDilemmaHandler overload, since a bare null
		// would match both getCommitDilemmaHandler methods. Both branches end in the same builder,
		// so a missing handler means every instruction takes its default.
		if(pendingChangesDilemmaHandler == null)
			return getCommitDilemmaHandler((ParmsCommitDilemmaHandler) null, commitDilemma, sandboxUpdateDilemmaHandlerParms, sandboxUpdateDilemma,
											configurationUpdateDilemmaHandlerParms, updateDilemma, oosDilemmaHandler);
		else
			return getCommitDilemmaHandler(pendingChangesDilemmaHandler.commitDilemmaHandler, commitDilemma, sandboxUpdateDilemmaHandlerParms, sandboxUpdateDilemma,
												configurationUpdateDilemmaHandlerParms, updateDilemma, oosDilemmaHandler);
	}
	
	/**
	 * Configure an ICheckinOperation based on a {@link ParmsPendingChangesDilemmaHandler}
	 * @param parms
	 * @param operation
	 */
	public static void configureCommit(ParmsPendingChangesDilemmaHandler parms, ICheckinOptions operation) {
		// The cast routes null into the ParmsCheckInOptions overload, which then applies its
		// no-options default.
		if(parms == null)
			configureCommit((ParmsCheckInOptions) null, operation);
		else
			configureCommit(parms.checkInOptions, operation);
	}
	
	/**
	 * Configure an ICheckInOptions based on a {@link ParmsCheckInOptions}
	 * @param parameter the options to propagate to the operation
	 * @param operation the operation to modify
	 */
	public static void configureCommit(ParmsCheckInOptions parameter, ICheckinOptions operation) {
		// Without options, non-atomic commit is enabled with 200 uploads. Otherwise
		// allowNonAtomicCommit chooses between the caller's numberOfUploads and a fully atomic
		// commit.
		if(parameter == null)
			operation.enableNonAtomicCommit(200);
		else if(parameter.allowNonAtomicCommit)
			operation.enableNonAtomicCommit(parameter.numberOfUploads);
		else
			operation.disableNonAtomicCommit();
	}
}
