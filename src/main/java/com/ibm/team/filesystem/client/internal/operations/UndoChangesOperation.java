/*
 * Undoes chosen changes in a workspace's active change sets and commits the result. Callers queue
 * changes per change set through the two add methods, one for plain undo and one for undo-merge,
 * then run the operation. Execute fetches the full change sets to find the affected components and
 * takes a write lock on them. Under that lock it re-checks the queued changes, commits one batch
 * of undo configuration ops, and updates local content from the commit report. It can then release
 * the user's file locks on the undone items. getAffectedConfigurations must run before verify,
 * because it fills fullChangeSets, which verify reads.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceConnection.IConfigurationOp;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.ProducesOrphansInConfigurationException;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Removes changes from the workspace and commits the result to the repository.
 */
public class UndoChangesOperation extends FileSystemOperation {

    /**
     * Used to check that change sets are active, to build the undo ops and to commit them.
     */
    private final IWorkspaceConnection workspaceConnection;
    /**
     * One handle per change set item id, covering both add methods; execute iterates it and sizes
     * its progress from its count.
     */
    private final HashMap<UUID, IChangeSetHandle> changeSetHandles;
	/**
	 * Plain-undo changes keyed by change set item id; verify may remove entries from these lists
	 * in place.
	 */
	private final HashMap<UUID, Collection<IChange>> changesToUndo;
    /**
     * Undo-merge changes keyed by change set item id; a change set may have entries here and in
     * changesToUndo, sharing one handle in changeSetHandles.
     */
    private final HashMap<UUID, Collection<IChange>> changesToUndoMerge;
    /**
     * Null until getAffectedConfigurations fetches the complete change sets; verify iterates this
     * list.
     */
    private List<IChangeSet> fullChangeSets; 
    /**
     * When true, every lock left after updateComponentLocks is released without asking the dilemma
     * handler.
     */
    private boolean autoReleaseLocks = false;
	
    /**
	 * Prepares an operation to undo changes of the outgoing change sets.
	 * 
	 * @param workspaceConnection
	 *            the {@link IWorkspaceConnection connection} for which the
	 *            operation is to be run.
	 * @param problemHandler
	 *            the dilemma handler that will deal with any unusual situations
	 *            that may arise.
	 */
	public UndoChangesOperation(IWorkspaceConnection workspaceConnection,
			UndoDilemmaHandler problemHandler) {
		super(problemHandler);
		// The connection is required because the add methods and execute all go through it.
		if (workspaceConnection == null) 
			throw new IllegalArgumentException(); 
		this.workspaceConnection = workspaceConnection;
		// All maps start empty; if nothing is ever added, execute commits nothing and returns
		// after verify.
		changeSetHandles = new HashMap<UUID, IChangeSetHandle>();
		changesToUndo = new HashMap<UUID, Collection<IChange>>();
        changesToUndoMerge = new HashMap<UUID, Collection<IChange>>();
	}
	
	/**
	 * Adds the given changes to a list of changes to be undone when the
	 * operation is run. May be called multiple times.
	 * 
	 * @param changeSet
	 *            the active change set containing the changes
	 * @param changes
	 *            the changes to be undone
	 */
	public void addChangesToUndo(IChangeSetHandle changeSet, Collection<IChange> changes) {
		if (changeSet == null) 
			throw new IllegalArgumentException(); 
		if (changes == null) 
			throw new IllegalArgumentException(); 
		// Every element is type-checked before anything is stored, so a bad element leaves the
		// operation's state unchanged.
		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			Object change = iterator.next();
			if (!(change instanceof IChange))
				throw new IllegalArgumentException();
		}
		// An empty collection returns here, before the change set is checked for being active.
		if (changes.isEmpty()) 
			return;
		boolean found = false;
		// Linear scan of the workspace's current active change sets; a closed or foreign change
		// set is rejected.
		for (IChangeSetHandle handle : workspaceConnection.activeChangeSets()) {
			if (changeSet.sameItemId(handle)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new IllegalArgumentException("Not an active change set for the workspace supplied"); //$NON-NLS-1$
		}
		// Adding to the same change set again overwrites the handle with an equal-id one and
		// appends to its list.
		changeSetHandles.put(changeSet.getItemId(), changeSet);
		// Lists keep every change passed in, including repeats across calls.
		Collection<IChange> changesSoFar = changesToUndo.get(changeSet.getItemId());
		if (changesSoFar == null) {
			changesSoFar = new ArrayList<IChange>(changes.size());
			changesToUndo.put(changeSet.getItemId(), changesSoFar);
		}
		changesSoFar.addAll(changes);
	}
	
	/**
	 * Same checks as addChangesToUndo, but stores into changesToUndoMerge, whose entries later
	 * become undoMerge ops instead of undo ops.
	 */
	public void addChangesToUndoMerge(IChangeSetHandle changeSet, Collection<IChange> changes) {
		if (changeSet == null) 
			throw new IllegalArgumentException(); 
		if (changes == null) 
			throw new IllegalArgumentException(); 
		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			Object change = iterator.next();
			if (!(change instanceof IChange))
				throw new IllegalArgumentException();
		}
		if (changes.isEmpty()) 
			return;
		boolean found = false;
		for (IChangeSetHandle handle : workspaceConnection.activeChangeSets()) {
			if (changeSet.sameItemId(handle)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new IllegalArgumentException("Not an active change set for the workspace supplied"); //$NON-NLS-1$
		}
		changeSetHandles.put(changeSet.getItemId(), changeSet);
		Collection<IChange> changesSoFar = changesToUndoMerge.get(changeSet.getItemId());
		if (changesSoFar == null) {
			changesSoFar = new ArrayList<IChange>(changes.size());
			changesToUndoMerge.put(changeSet.getItemId(), changesSoFar);
		}
		changesSoFar.addAll(changes);
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        
        // Units: 1 fetch, 1 lock, 1 verify, plus changeSetHandles.size() each for commit and
        // update; for example, 2 change sets give 3 + 4 = 7.
        final SubMonitor progress = SubMonitor.convert(monitor, 3 + 2*changeSetHandles.size());
		final IDilemmaHandler dilemmaHandler = getDilemmaHandler();
		final UndoDilemmaHandler problemHandler;
		// Falls back to the default undo handler when the configured handler is of another type.
		if (dilemmaHandler instanceof UndoDilemmaHandler) {
			problemHandler= (UndoDilemmaHandler)dilemmaHandler;
		} else {
			problemHandler= UndoDilemmaHandler.getDefault_2();
		}
		
        ArrayList<IAuditable> determinants = new ArrayList<IAuditable>();
        // Fills determinants with the full change sets and sets fullChangeSets for verify; both
        // must happen before the lock is taken.
        Collection<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(determinants, progress.newChild(1));
        // Write lock over every affected configuration, held until the finally block releases it.
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, determinants, progress.newChild(1));
        try {
    		// Verification runs after the lock is taken, so what it checks matches what is
    		// committed; it may prune queued changes or throw StaleDataException.
    		verify(problemHandler, progress.newChild(1));
    		
    		ArrayList<IChangeSetHandle> changeSetsToCommit= new ArrayList<IChangeSetHandle>(changeSetHandles.size());
    		ArrayList<Collection<? extends IConfigurationOp>> configOpsToCommit= new ArrayList<Collection<? extends IConfigurationOp>>(changeSetHandles.size());
    		// Keyed by item id, so an item undone in several change sets is looked up once for
    		// locks; undo-merge items are not added.
    		Map<UUID, IVersionableHandle> versionablesToUnlock = new HashMap<UUID, IVersionableHandle>();

    		// create operation(s) to undo changes and collect the change sets to undo
    		for (IChangeSetHandle changeSet : changeSetHandles.values()) {
    			// Cancellation is checked per change set, before any commit has happened.
    			if (progress.isCanceled()) {
    				throw new OperationCanceledException();
    			}
    			// A change set can contribute two entries, an undo list and an undoMerge list, and
    			// the two lists stay index-aligned: change set A with 2 undos and 1 merge gives
    			// [A, A] and [[undo, undo], [undoMerge]].
    			Collection<IChange> changes = changesToUndo.get(changeSet.getItemId());
    			// A list may be empty because verify removed every change that had left the change
    			// set.
    			if (changes != null && !changes.isEmpty()) {
    				ArrayList<IConfigurationOp> ops = new ArrayList<IConfigurationOp>(changes.size());
    				for (IChange change : changes) {
    					ops.add(workspaceConnection.configurationOpFactory().undo(change.item()));
    					versionablesToUnlock.put(change.item().getItemId(), change.item());
    				}
    				changeSetsToCommit.add(changeSet);
    				configOpsToCommit.add(ops);
    			}
    			changes= changesToUndoMerge.get(changeSet.getItemId());
    			if (changes != null && !changes.isEmpty()) {
    				ArrayList<IConfigurationOp> ops= new ArrayList<IConfigurationOp>(changes.size());
    				for (IChange change : changes) {
    					ops.add(workspaceConnection.configurationOpFactory().undoMerge(change.item()));
    				}
    				changeSetsToCommit.add(changeSet);
    				configOpsToCommit.add(ops);
    			}
    		}
    		// When verify pruned everything, nothing is committed; the finally block still
    		// releases the lock.
    		if (changeSetsToCommit.isEmpty()) {
    			return;
    		}

    		// All change sets are committed in one call, and the report drives the local update
    		// below.
    		try {
    			// commit the undo
    			IUpdateReport report= workspaceConnection.commit(//
    					changeSetsToCommit, configOpsToCommit, //
    					progress.newChild(changeSetHandles.size()));

    			// bring the local content in line with the committed result
    			UpdateOperation updateOp = new UpdateOperation(workspaceConnection, Collections.singletonList(report), 3, problemHandler, null);
    			// The in-sync check already ran in verify under the same lock, so the update skips
    			// it.
    			disableVerifyInSync(updateOp);
    			updateOp.run(progress.newChild(changeSetHandles.size()));
                
                // The lock phase starts only after commit and update succeed; each early return
                // below leaves the commit in place and only skips releasing locks.
                final List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(workspaceConnection, progress.newChild(1));
                if (matchers.size() == 0) {
                    return;
                }
                // Only locks on the plain-undo items collected above are considered; a null or
                // empty result stops here.
                Map<IStreamLockReport, IWorkspaceConnection> locksHeld = ExclusiveFileLockPatternUtil.getLocksHeldByUser(workspaceConnection, versionablesToUnlock, progress.newChild(50));
                if (locksHeld == null || locksHeld.size() <= 0) {
                    return;
                }
                // The held locks are filtered again by updateComponentLocks; a null or empty
                // result means nothing to release.
                Map<IStreamLockReport, IWorkspaceConnection> locksHeld2 = ExclusiveFileLockPatternUtil.updateComponentLocks(workspaceConnection, locksHeld, progress.newChild(10));
                if (locksHeld2 == null || locksHeld2.size() == 0) {
                    return;
                }
                Map<IStreamLockReport, IWorkspaceConnection> locksToRelease;
                if (autoReleaseLocks) {
                    locksToRelease = locksHeld2;
                } else {
                    // ask which of the held locks should be released
                    locksToRelease = problemHandler.locksToRelease(locksHeld2);
                }
                // If the handler selects no locks, nothing is released and file attributes are
                // left as they are.
                if (locksToRelease.isEmpty()) {
                    return;
                }
                // Failures during release go to the undo handler's lock dilemma handler.
                ExclusiveFileLockPatternUtil.releaseLocks(locksToRelease, problemHandler.getLockDilemmaHandler(), progress.newChild(10));
                
                // File attributes are refreshed only for the released locks, across the affected
                // configurations passed as a new set.
                ExclusiveFileLockPatternUtil.refreshFileAttributes(locksToRelease, new HashSet<ConfigurationFacade>(affectedConfigurations), workspaceConnection, matchers, true, progress.newChild(10));
            } catch (ProducesOrphansInConfigurationException e) {
                throw new FileSystemException(Messages.UndoChangesOperation_1, e);
            }
		} finally {
			// Runs on every exit path, including early returns, cancellation and
			// StaleDataException.
			WorkspaceLockUtil.release(workspaceLock);
		}
	}

	/**
	 * Determines the set of affected components that will be need to be locked
	 * for this operation.
	 * 
	 * @param determinants
	 *            A list of determinants that will be appended to with
	 *            determinants for the components locked. (May not be
	 *            <code>null</code>)
	 * @param monitor
	 *            the progress monitor
	 * @return the affected configurations
	 * @throws TeamRepositoryException
	 *             if the change sets could not be fetched
	 */
	private Collection<ConfigurationFacade> getAffectedConfigurations(Collection<IAuditable> determinants, IProgressMonitor monitor) throws TeamRepositoryException {
        // Half of the 100 units go to the fetch.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        List<IChangeSetHandle> csHandles = new ArrayList<IChangeSetHandle>(changeSetHandles.size());
        csHandles.addAll(changeSetHandles.values());
        // Fetches complete change sets for every queued handle; the result is kept in
        // fullChangeSets for verify.
        fullChangeSets = (List<IChangeSet>)workspaceConnection.teamRepository().itemManager().
            fetchCompleteItems(csHandles, 0, progress.newChild(50));
        determinants.addAll(fullChangeSets);
        // A set holding one facade per change set's component, each built on the same connection.
        HashSet<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        for (IChangeSet changeSet : fullChangeSets) {
            affectedConfigurations.add(new ConfigurationFacade(workspaceConnection, changeSet.getComponent()));
        }
        return affectedConfigurations;
    }

    private void verify(UndoDilemmaHandler problemHandler, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        
        // Active change sets are read again under the lock; a queued change set that is no longer
        // active aborts the whole operation before any commit.
        HashSet<UUID> openChangeSets = new HashSet<UUID>();
        for (IChangeSetHandle openCs : workspaceConnection.activeChangeSets()) {
            openChangeSets.add(openCs.getItemId());
        }
        for (IChangeSetHandle csToUndo : changeSetHandles.values()) { 
            if (!openChangeSets.contains(csToUndo.getItemId())) {
                throw new StaleDataException();
            }
        }
        
        // One verify operation gathers the components of all change sets and runs once at the end.
        IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
        for (IChangeSet changeSet : fullChangeSets) {
            // check whether the changes to undo are still there and unchanged.
            HashMap<UUID, IChange> changeMap = getChangeMap(changeSet);
            Collection<IChange> toUndo= changesToUndo.get(changeSet.getItemId());
            if (toUndo != null) {
                for (Iterator<IChange> iChangeToUndo = toUndo.iterator(); iChangeToUndo.hasNext();) {
                    IChange changeToUndo = iChangeToUndo.next();
                    // A queued change that left the change set is dropped from the queue, so
                    // execute won't undo it; a change whose kind differs from the current one
                    // aborts with StaleDataException.
                    IChange existing = changeMap.get(changeToUndo.item().getItemId());
                    if (existing == null) {
                        // the change is no longer in the change set; skip it
                        iChangeToUndo.remove();
                    } else {
                        if (existing.kind()  != changeToUndo.kind()) {
                            throw new StaleDataException();
                        }
                    }
                }
            }
            Collection<IChange> toUndoMerge= changesToUndoMerge.get(changeSet.getItemId());
            if (toUndoMerge != null) {
                for (Iterator<IChange> iChangeToUndo = toUndoMerge.iterator(); iChangeToUndo.hasNext();) {
                    IChange changeToUndo = iChangeToUndo.next();
                    // Same match as for plain undo, applied to the undo-merge queue.
                    IChange existing = changeMap.get(changeToUndo.item().getItemId());
                    if (existing == null) {
                        // the change is no longer in the change set; skip it
                        iChangeToUndo.remove();
                    } else {
                        if (existing.kind()  != changeToUndo.kind()) {
                            throw new StaleDataException();
                        }
                    }
                }
            }
            // Each fetched change set's component is added, even when all of its queued changes
            // were pruned.
            verifyOp.addToVerify(workspaceConnection, changeSet.getComponent());
        }
        // The sync check runs only when it is enabled and the handler won't ignore every
        // out-of-sync share.
        if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
            verifyOp.run(monitor);
        }
	}

	/**
	 * Maps each change in the change set by its item's id, for lookup by the queued changes.
	 */
	private HashMap<UUID, IChange> getChangeMap(IChangeSet changeSet) {
		HashMap<UUID, IChange> result = new HashMap<UUID, IChange>();
		for (IChange change : changeSet.changes()) {
			result.put(change.item().getItemId(), change);
		}
		return result;
	}

    /**
     * Set's whether the operation will automatically release locks that are no
     * longer needed
     * 
     * @param value
     *            <code>true</code> locks that are no longer needed will be
     *            automatically released
     */
    public void setAutoReleaseLocks(boolean value) {
        // Read only during execute, so it must be set before the operation runs.
        autoReleaseLocks = value;
    }
}
