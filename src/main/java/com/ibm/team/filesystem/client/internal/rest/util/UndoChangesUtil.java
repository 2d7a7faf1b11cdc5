/*
 * Serves client requests to undo pending local changes in sandboxes, to undo or undo-merge changes
 * already checked into change sets, and to move checked-in changes into another change set. Each
 * undo entry point first creates its result DTO and wraps the request's dilemma instructions in an
 * UndoDilemmaHandler whose callbacks write into that DTO. It then turns the requested item ids
 * into concrete changes and runs them through the local change manager or an UndoChangesOperation.
 * A cancellation is caught and recorded on the result instead of being thrown. Relocation fetches
 * the source change sets, requires one shared component, then moves the items into a given or
 * newly created target change set and refreshes the sync view.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.localchanges.LocalConflictManager;
import com.ibm.team.filesystem.client.internal.operations.UndoChangesOperation;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangesToRelocate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOutOfSyncInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRelocateChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoCheckedInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoLocalChangesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoMerges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoCheckedInChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoLocalChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoMergesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.FilesystemRestClientDTOdilemmaFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class UndoChangesUtil {
	/**
	 * Undoes pending local changes. The handler is built before the changes are found so that,
	 * during lcm.undoChanges, its callbacks can fill the out-of-sync shares, dilemma DTOs and lock
	 * list that belong to the returned result.
	 */
	public static UndoLocalChangesResultDTO undo(ParmsUndoLocalChanges parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		
		UndoLocalChangesResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE
				.createUndoLocalChangesResultDTO();

		// The lists and DTOs passed here are the result's own, so whatever the handler records
		// reaches the caller through the returned object.
		UndoDilemmaHandler dilemmaHandler = getUndoDilemmaHandler(
				parms.outOfSyncInstructions, result.getOutOfSyncShares(),
				parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
				parms.updateDilemmaHandler, result.getUpdateDilemma(),
				result.getLocksToRelease(), monitor.newChild(5));
		
		ILocalChange[] changesToUndo = findChangesToUndo(parms, monitor.newChild(10));
		// When no pending change matches the request, neither the undo nor the conflict sync runs,
		// and the result comes back with no cancel flag set.
		if (changesToUndo.length == 0) {
			return result;
		} 
		
		ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
		try {
			// A cancel here only marks the result; control still moves on to the conflict sync
			// below.
			lcm.undoChanges(changesToUndo, IRepositoryResolver.EXISTING_SHARED, parms.autoReleaseLocks, dilemmaHandler, monitor.newChild(85));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		// Conflicts are resynchronized for the same changes even when the undo was cancelled; a
		// second cancel sets the same flag again.
		LocalConflictManager conflictManager = FileSystemCore.getSharingManager().getLocalConflictManager();
		try {
			conflictManager.synchronizeConflicts(changesToUndo, monitor.newChild(85));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		return result;
	}

	  /**
	   * Groups the requested item ids first by sandbox, then by repository, workspace and
	   * component, so that each group needs one getPendingChanges call. Pending changes whose
	   * target id is in the group's set are kept. Example: two requests on the same sandbox,
	   * workspace and component with ids {A} and {B, C} merge into one set {A, B, C}. One lookup
	   * follows, and pending changes on other items are skipped. A requested id with no pending
	   * change yields nothing and raises no error.
	   */
	  private static ILocalChange[] findChangesToUndo(ParmsUndoLocalChanges parms, IProgressMonitor progress) throws TeamRepositoryException {
	    	ISharingManager sharingManager = FileSystemCore.getSharingManager();
			// Build up a map of all of the changes per sandbox/workspace/component/requested
  	    	HashMap<ISandbox, HashMap<ConfigurationDescriptor, HashSet<UUID>>> changesToUndo = new HashMap<ISandbox, HashMap<ConfigurationDescriptor, HashSet<UUID>>>();
		  	for (ParmsUndoLocalChangesRequest request : parms.undoRequests) {
				ITeamRepository repo = CommonUtil.getTeamRepository(request.workspace.repositoryUrl);
			 	IWorkspaceHandle workspace = request.workspace.getWorkspaceHandle();
				IComponentHandle component = request.getComponentHandle();
								
				ISandbox sandbox = sharingManager.getSandbox(new PathLocation(new Path(request.sandboxPath)), true);
				// When a request's path resolves to no sandbox, the loop ends, so that request and
				// every later one are dropped while earlier ones are still collected.
				if (sandbox == null) {
					break;
				}
 				HashMap<ConfigurationDescriptor, HashSet<UUID>> changesToUndoForSandbox = changesToUndo.get(sandbox);
				if (changesToUndoForSandbox == null) {
					changesToUndoForSandbox = new HashMap<ConfigurationDescriptor, HashSet<UUID>>();
					changesToUndo.put(sandbox, changesToUndoForSandbox);
				}
 				// Requests whose descriptors are equal as map keys share one id set.
 				ConfigurationDescriptor descriptor = new ConfigurationDescriptor(repo.getId(), repo.getRepositoryURI(), workspace, component);
				HashSet<UUID> changes = changesToUndoForSandbox.get(descriptor);
				if (changes == null) {
					changes = new HashSet<UUID>();
					changesToUndoForSandbox.put(descriptor, changes);
				}
				for (String versionableItemId : request.versionableItemIds) {
					// Ids repeated across requests collapse in the set, so a local change is added
					// to the result at most once per group.
					changes.add(UUID.valueOf(versionableItemId));
				}
			}
			ILocalChangeManager lcm = sharingManager.getLocalChangeManager();
			ArrayList<ILocalChange> toUndo = new ArrayList<ILocalChange>();
		  	for (Map.Entry<ISandbox, HashMap<ConfigurationDescriptor, HashSet<UUID>>> entry : changesToUndo.entrySet()) {
		  		ISandbox sandbox = entry.getKey();
		  		HashMap<ConfigurationDescriptor, HashSet<UUID>> changesToUndoInSandbox = entry.getValue();
		  		for (Map.Entry<ConfigurationDescriptor, HashSet<UUID>> entryToUndo : changesToUndoInSandbox.entrySet()) {
		  			ConfigurationDescriptor descriptor = entryToUndo.getKey();
		  			HashSet<UUID> versionableItemIds = entryToUndo.getValue();
		  			// The descriptor's connection and component handles select which of the
		  			// sandbox's pending changes are scanned.
		  			ILocalChange[] localChanges = lcm.getPendingChanges(descriptor.connectionHandle, descriptor.componentHandle, sandbox);
					for (ILocalChange localChange : localChanges) {
						if (versionableItemIds.contains(localChange.getTarget().getItemId())) {
							toUndo.add(localChange);
						}
					}
		  		}
		  	}
		  	// The order follows HashMap iteration, not the order of the requests.
		  	return toUndo.toArray(new ILocalChange[toUndo.size()]);
	    }

	/**
	 * Undoes checked-in changes. A null operation means no requested item matched a change in its
	 * change set, so the empty result is returned without running anything. Lock auto-release must
	 * be set before run, and the run takes 85 of the 100 ticks.
	 */
	public static UndoCheckedInChangesResultDTO undo(ParmsUndoCheckedInChanges parms, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		UndoCheckedInChangesResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE
				.createUndoCheckedInChangesResultDTO();
		
		UndoDilemmaHandler dilemmaHandler = getUndoDilemmaHandler(
				parms.outOfSyncInstructions, result.getOutOfSyncShares(),
				parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
				parms.updateDilemmaHandler, result.getUpdateDilemma(),
				result.getLocksToRelease(), monitor.newChild(5));
		
		UndoChangesOperation undoOperation = prepareUndoOperation(parms, dilemmaHandler, monitor.newChild(10));
		if (undoOperation == null) {
			return result;
		}
		try {
			undoOperation.setAutoReleaseLocks(parms.autoReleaseLocks);
			undoOperation.run(monitor.newChild(85));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		} 
		return result;
	}

	/**
	 * Builds an anonymous UndoDilemmaHandler. The three helpers are created once, as the handler
	 * is constructed, and each holds the DTOs and lists passed in, so their answers are recorded
	 * there. The progress monitor is used only while the out-of-sync handler is being created.
	 */
	private static UndoDilemmaHandler getUndoDilemmaHandler(
			final ParmsOutOfSyncInstructions outOfSyncInstructions,
			final List<ShareDTO> outOfSyncShares, 
			final ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler, 
			final SandboxUpdateDilemmaDTO sandboxUpdateDilemma,
			final ParmsUpdateDilemmaHandler updateDilemmaHandler, 
			final UpdateDilemmaDTO updateDilemma,
			final List locksToRelease,
			IProgressMonitor progress) {
		UndoDilemmaHandler undoDilemmaHandler = new UndoDilemmaHandler() {
			final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
			final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(updateDilemmaHandler, updateDilemma);
			final OutOfSyncDilemmaHandler outOfSyncDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(outOfSyncInstructions, outOfSyncShares, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
			
			public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
				return outOfSyncDilemmaHandler;
			}
			public BackupDilemmaHandler getBackupDilemmaHandler() {
				return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
			}
			// Deleted-content and backup questions go to the sandbox update helper, and
			// inaccessible or sibling-share questions go to the update helper. Their int returns
			// are passed back unchanged.
			public int deletedContent(Collection<IShareable> contentDeleted) {
				return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
			}
			public int inaccessibleForUpdate(Collection<IShareable> shareables) {
				return updateDilemmaUtil.inaccessibleForUpdate(shareables);
			}
			public int siblingSharesToAdd(Collection<IShareable> shareables) {
				return updateDilemmaUtil.siblingSharesToAdd(shareables);
			}
			// Each lock report is turned into a DTO, paired with its workspace connection, and
			// appended to locksToRelease so the caller can see it. An empty map is then returned
			// in place of the given locks.
			public Map<IStreamLockReport, IWorkspaceConnection> locksToRelease(
					Map<IStreamLockReport, IWorkspaceConnection> locks) {
			    for (Map.Entry<IStreamLockReport, IWorkspaceConnection> entry : locks.entrySet()) {
			        locksToRelease.add(CoreUtil.getStreamLockReportDTO(entry.getValue(), entry.getKey()));
			    }
			    return Collections.EMPTY_MAP;
			}
		};
		return undoDilemmaHandler;
	}

	/**
	 * Maps each change set id to the item ids requested for it. Entries naming the same change set
	 * merge into one set. The change sets are then fetched in one call, and each is filtered to
	 * the changes whose item is requested. Example: entries X{A}, X{B}, Y{C} give X->{A, B} and
	 * Y->{C}. If Y holds no change to C, only X's changes are added. Null is returned when no
	 * change set contributed any change.
	 */
	private static UndoChangesOperation prepareUndoOperation(ParmsUndoCheckedInChanges parms, UndoDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.workspace.repositoryUrl);
		IWorkspaceConnection workspace = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
		UndoChangesOperation op = new UndoChangesOperation(workspace, dilemmaHandler);
		
  		// Build up a Map of HashSets for the change sets to be removed
		HashMap<UUID, HashSet<UUID>> changes = new HashMap<UUID, HashSet<UUID>>();
		// One handle is added per request entry, so position i here matches entry i of
		// parms.changesToUndo; the error message below relies on that to name the missing change
		// set.
		List<IChangeSetHandle> csHandles = new ArrayList<IChangeSetHandle>(parms.changesToUndo.length);
 	  	for (ParmsUndoChanges changesToUndoParm : parms.changesToUndo) {
			IChangeSetHandle changeSet = CommonUtil.createChangeSetHandle(repo, changesToUndoParm.changeSetItemId);
			csHandles.add(changeSet);			
			HashSet<UUID> versionableItemIds = changes.get(changeSet.getItemId());
			if (versionableItemIds == null) {
				versionableItemIds = new HashSet<UUID>();
				changes.put(changeSet.getItemId(), versionableItemIds);
			}
			for (String versionableToUndo : changesToUndoParm.versionableItemIds) {
				versionableItemIds.add(UUID.valueOf(versionableToUndo));
			}
		}
  	  	
		boolean undo = false;
		List<IChangeSet> changeSets = repo.itemManager().fetchCompleteItems(csHandles, 0, monitor.newChild(90));
		int i = 0;
		for (IChangeSet changeSet : changeSets) {
			// A change set that could not be fetched comes back as null and aborts the whole
			// preparation before anything is undone.
			if (changeSet == null) {
				throw new IllegalArgumentException(NLS.bind(
						"Change set {0} with item id: {1} does not exist", i,
						new Object[] { csHandles.get(i).getItemId().getUuidValue() }));
			}
			HashSet<UUID> versionableItemIds = changes.get(changeSet.getItemId());
			// The capacity is only a size hint taken from the number of requested ids.
			ArrayList<IChange> undoable = new ArrayList<IChange>(versionableItemIds.size());
			List<IChange> changeSetChanges = changeSet.changes();
			for (IChange change : changeSetChanges) {
				if (versionableItemIds.contains(change.item().getItemId())) {
					undoable.add(change);
				}
			}
			// Change sets whose requested items touch none of their changes are left out of the
			// operation entirely.
			if (!undoable.isEmpty()) {
				op.addChangesToUndo(changeSet, undoable);
				undo = true;
			}
			i++;
		}
		if (undo) {
			return op;
		}
		return null;

	}

/**
 * Moves the named items out of their change sets into one target change set. Progress is split 5
 * for the connection, 20 for finding, 65 for the move and 10 for the refresh. Because finding
 * throws on any unmatched item, itemsToMove is empty only when no relocation was requested, and
 * then nothing is moved or refreshed.
 */
public static void relocateChanges(ParmsRelocateChanges parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
	SubMonitor monitor = SubMonitor.convert(progress, 100);
		
	List<IChangeSetHandle> sourceChangeSets = new ArrayList<IChangeSetHandle>();
	List<IVersionableHandle> itemsToMove = new ArrayList<IVersionableHandle>();
	List<IChangeSetHandle> targetChangeSets = new ArrayList<IChangeSetHandle>();
	IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(monitor.newChild(5));
	
	// The three lists are filled in parallel: entry k of each holds one item, the change set it
	// leaves and the change set it joins.
	findChangesToRelocate(parms, workspaceConnection, sourceChangeSets, itemsToMove, targetChangeSets, monitor.newChild(20));
	if (!itemsToMove.isEmpty()) {
		/*
		* No check to see if the target change set is in the same component as the changes are being moved from.
		* The source components for each change set is verified when the changes are found.
		*/
		workspaceConnection.relocateChanges(targetChangeSets, itemsToMove, sourceChangeSets, monitor.newChild(65));
		// The sync view is refreshed only after the relocation call has returned without an
		// exception.
		syncViewProxy.refresh(true, monitor.newChild(10));
	}
}

	/**
	 * Fetches every named change set in one call and requires all of them to share the first one's
	 * component. That component is later used when a new target change set must be created. Each
	 * requested item is looked up among its change set's changes, and a missing item aborts with a
	 * TeamRepositoryException. Example: entries (X, A) and (Y, B), with X and Y in the same
	 * component, fill sources [X, Y], items [A, B] and targets [T, T].
	 */
	private static void findChangesToRelocate(ParmsRelocateChanges parms,
			IWorkspaceConnection workspaceConnection,
			List<IChangeSetHandle> sourceChangeSets,
			List<IVersionableHandle> itemsToMove,
			List<IChangeSetHandle> targetChangeSets, IProgressMonitor progress)
			throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ITeamRepository repo = workspaceConnection.teamRepository();
		IComponentHandle componentHandle = null; 
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>(parms.changesToRelocate.length);
		for (ParmsChangesToRelocate changeToRelocate : parms.changesToRelocate) {
			changeSetHandles.add(CommonUtil.createChangeSetHandle(repo, changeToRelocate.changeSetItemId));
		}

		// The fetch returns one slot per handle, and the loop below reads slot i as the change set
		// of entry i.
		List<IChangeSet> changeSets = repo.itemManager().fetchCompleteItems(changeSetHandles, 0, monitor.newChild(50));
		
		// Each change set's changes are indexed only once, by item id, even when several entries
		// name the same change set.
		Map<UUID, Map<UUID, IVersionableHandle>> versionablesInChangeSets = new HashMap<UUID, Map<UUID, IVersionableHandle>>();
		for (int i = 0; i < parms.changesToRelocate.length; i++) {
			IChangeSet changeSet = changeSets.get(i);
			if (changeSet == null) {
				throw new IllegalArgumentException(NLS.bind(
						"Change set {0} does not exist",
						changeSetHandles.get(i).getItemId().toString()));
			}
			// The first change set fixes the component; any later one in a different component
			// stops the request with IllegalArgumentException.
			if (componentHandle == null) {
				componentHandle = changeSet.getComponent();
			} else {
				if (!componentHandle.sameItemId(changeSet.getComponent())) {
					throw new IllegalArgumentException("The changes to be moved must all be from change sets within the same component");					
				}
			}
			Map<UUID, IVersionableHandle> versionablesInChangeSet = versionablesInChangeSets.get(changeSet.getItemId());
			if (versionablesInChangeSet == null) {
				versionablesInChangeSet = new HashMap<UUID, IVersionableHandle>();
				versionablesInChangeSets.put(changeSet.getItemId(), versionablesInChangeSet);
				List<IChange> changes = changeSet.changes();
				for (IChange change : changes) {
					versionablesInChangeSet.put(change.item().getItemId(), change.item());
				}
			}
		}
		for (int i = 0; i < parms.changesToRelocate.length; i++) {
			// The change set id is parsed again from the request; this works because the cache is
			// keyed by the ids of the fetched change sets.
			Map<UUID, IVersionableHandle> versionablesInChangeSet = versionablesInChangeSets.get(UUID.valueOf(parms.changesToRelocate[i].changeSetItemId));
			IVersionableHandle handle = versionablesInChangeSet.get(UUID.valueOf(parms.changesToRelocate[i].versionableItemId));
			if (handle != null) {
				sourceChangeSets.add(changeSetHandles.get(i));
				itemsToMove.add(handle);
			} else {
				// The exception is thrown after earlier entries were already appended to the
				// caller's lists, but relocateChanges then never reads them.
				throw new TeamRepositoryException(
						Messages.UndoChangesUtil_0);
			}
		}		
		if (!itemsToMove.isEmpty()) {
			IChangeSetHandle targetChangeSet;
			
			// A null or blank target id makes a new change set in the shared component, using an
			// empty comment string. Any other id is turned into a handle without fetching, so its
			// existence is not checked here.
			if (parms.targetChangeSetItemId == null || parms.targetChangeSetItemId.trim().length() == 0) {
				targetChangeSet = workspaceConnection.createChangeSet(componentHandle, "", true, monitor.newChild(50)); //$NON-NLS-1$
			} else {
				targetChangeSet = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.targetChangeSetItemId), null);					
			}	
			// The same target handle is repeated once per source entry so that all three lists
			// have equal length, for example three entries giving [T, T, T].
			for (int i=0; i < sourceChangeSets.size(); i++) { 
				targetChangeSets.add(targetChangeSet);
			}
		} 
	}
	
	/**
	 * Undoes merged changes. Unlike the checked-in undo, the lock list given to the handler is a
	 * new list that is never stored on the result, and auto-release of locks is not set on the
	 * operation.
	 */
	public static UndoMergesResultDTO undoMerges(ParmsUndoMerges parms, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		UndoMergesResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE
				.createUndoMergesResultDTO();
		// The sandbox update dilemma must exist before the handler is built, because the handler
		// keeps this reference and records its answers there.
		if (result.getSandboxUpdateDilemma() == null) {
			result.setSandboxUpdateDilemma(FilesystemRestClientDTOdilemmaFactory.eINSTANCE.createSandboxUpdateDilemmaDTO());
		}

		UndoDilemmaHandler dilemmaHandler = getUndoDilemmaHandler(
				parms.outOfSyncInstructions, result.getOutOfSyncShares(),
				parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
				parms.updateDilemmaHandler, result.getUpdateDilemma(),
				new ArrayList(), monitor.newChild(5));
		
		// As with the checked-in undo, null means nothing matched, and the untouched result is
		// returned without running an operation.
		UndoChangesOperation undoOperation = prepareUndoMergesOperation(parms, dilemmaHandler, monitor.newChild(10));
		if (undoOperation == null) {
			return result;
		}
		try {
			undoOperation.run(monitor.newChild(85));
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		
		return result;
	}

	/**
	 * Follows the same grouping, fetch and filter steps as prepareUndoOperation, including the
	 * positional error message and the null return when nothing matched. The difference is that
	 * matched changes are registered as merges to undo.
	 */
	private static UndoChangesOperation prepareUndoMergesOperation(ParmsUndoMerges parms, UndoDilemmaHandler dilemmaHandler, SubMonitor progress) throws TeamRepositoryException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.workspace.repositoryUrl);
		IWorkspaceConnection workspace = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
		UndoChangesOperation op = new UndoChangesOperation(workspace, dilemmaHandler);
		
  		// Build up a Map of HashSets for the change sets to be removed
		HashMap<UUID, HashSet<UUID>> changes = new HashMap<UUID, HashSet<UUID>>();
		List<IChangeSetHandle> csHandles = new ArrayList<IChangeSetHandle>(parms.changesToUndo.length);
 	  	for (ParmsUndoChanges changesToUndoParm : parms.changesToUndo) {
			IChangeSetHandle changeSet = CommonUtil.createChangeSetHandle(repo, changesToUndoParm.changeSetItemId);
			csHandles.add(changeSet);			
			HashSet<UUID> versionableItemIds = changes.get(changeSet.getItemId());
			if (versionableItemIds == null) {
				versionableItemIds = new HashSet<UUID>();
				changes.put(changeSet.getItemId(), versionableItemIds);
			}
			for (String versionableToUndo : changesToUndoParm.versionableItemIds) {
				versionableItemIds.add(UUID.valueOf(versionableToUndo));
			}
		}
  	  	
		boolean undo = false;
		List<IChangeSet> changeSets = repo.itemManager().fetchCompleteItems(csHandles, 0, monitor.newChild(90));
		int i = 0;
		for (IChangeSet changeSet : changeSets) {
			if (changeSet == null) {
				throw new IllegalArgumentException(NLS.bind(
						"Change set {0} with item id: {1} does not exist", i,
						new Object[] { csHandles.get(i).getItemId().getUuidValue() }));
			}
			HashSet<UUID> versionableItemIds = changes.get(changeSet.getItemId());
			ArrayList<IChange> undoable = new ArrayList<IChange>(versionableItemIds.size());
			List<IChange> changeSetChanges = changeSet.changes();
			for (IChange change : changeSetChanges) {
				if (versionableItemIds.contains(change.item().getItemId())) {
					undoable.add(change);
				}
			}
			if (!undoable.isEmpty()) {
				// Changes are added through the merge-specific call rather than addChangesToUndo,
				// so the operation treats them as merges to undo.
				op.addChangesToUndoMerge(changeSet, undoable);
				undo = true;
			}
			i++;
		}
		if (undo) {
			return op;
		}
		return null;

	}


}
