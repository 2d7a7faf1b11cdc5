package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.gc.LinkUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Marks conflicting logical changes as merged. Pending local edits for those items are checked in
 * first, then the server call runs, and the copy file areas are updated from the reports it
 * returns. All of this happens under a workspace write lock and a copy file area lock, taken in
 * that order.
 */
public class MarkAsMergedOperation extends ResolveConflictsOperation implements IMarkAsMergedOperation {

    private final MarkAsMergedDilemmaHandler problemHandler;
    
    private boolean nonAtomicCommitIsAnOption = true;
    private int nonAtomicCommitFileUploadLimit = 200;

    private boolean refreshBeforeRun;
    
    private Collection<ILogicalChange> changes;

    /**
     * Creates a mark-as-merged operation. 
     * @param dilemmaHandler handlers connection/sync configurations and conflicts.  Can be null.
     */
    public MarkAsMergedOperation(MarkAsMergedDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? MarkAsMergedDilemmaHandler.getDefault() : dilemmaHandler);
        this.problemHandler = dilemmaHandler == null ? MarkAsMergedDilemmaHandler.getDefault() : dilemmaHandler;
        changes = new HashSet<ILogicalChange>();
    }
    
    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        if (changes.isEmpty()) return;
        if (!isContextSet())
            throw new IllegalStateException("Caller must configure the connection that has the conflicts");
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        // Required changes for items already selected in the same configuration are moved into the
        // selection. What comes back is only the required changes that no selected change covers.
        Collection<ILogicalChange> missingChanges = processDuplicateItemIDs(getChanges(), getRequiredChanges());
        if (missingChanges.size() > 0) {
            // The handler's answer: 0 adds the missing changes and goes on, 1 cancels, 2 fails
            // with the count. Any other value falls through and the operation goes on without the
            // missing changes.
            switch (problemHandler.missingRequiredChanges(missingChanges)) {
            case 1:
                throw new OperationCanceledException();
            case 0:
                changes.addAll(missingChanges);
                break;
            case 2:
                throw new FileSystemException(NLS.bind(Messages.MarkAsMergedOperation_0, missingChanges.size()));
            }
        }

        IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
        final Set<ConfigurationFacade> configurationsToLock = NewCollection.hashSet();
        // Each change's component is queued for the in-sync check and its configuration is locked.
        // Several changes in one component share one ConfigurationFacade in the set.
        for (ILogicalChange change : changes) {
            verifyOp.addToVerify(connection, change.component());
            configurationsToLock.add(new ConfigurationFacade(connection, change.component()));
        }
        if (progress.isCanceled())
            throw new OperationCanceledException();
        
        // acquire 1 tick, do not touch anywhere else
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(configurationsToLock, progress.newChild(1));
        // From here on the workspace lock is held. The finally block releases it on every path
        // out, including cancellation.
        try {
            // The sync check is skipped when it is disabled or when the handler ignores every
            // out-of-sync share. Its 5 ticks are then simply never used.
            if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync())
                verifyOp.run(progress.newChild(5));
            if (progress.isCanceled())
                throw new OperationCanceledException();
        
            // Acquire a CFA lock (rejecting nested attempts)
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    // The true flag asks for a lock request that refuses nested acquisition, as
                    // the comment above says.
                    ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(
                            configurationsToLock, true);
                    try {
                        // Acquire CFA lock.  1 tick is sufficient.
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
                        try {
                            // Remaining ticks going to main mark as merged workings
                            doMarkAsMerged(configurationsToLock, progress.newChild(98));
                        }
                        finally {
                            copyFileAreaLock.release(progress.newChild(1));
                        }
                    }
                    catch (FileSystemException e) {
                        // IRunnableWithProgress can only throw InvocationTargetException or
                        // InterruptedException. Checked exceptions are therefore wrapped here for
                        // runWithinFileSystemLock to handle.
                        throw new InvocationTargetException(e);
                    }
                    catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            // The copy file area lock is taken inside the file system lock. That lock is itself
            // nested inside the workspace lock, so the order is workspace, then file system, then
            // copy file area.
            runWithinFileSystemLock(runnableWithProgress, Messages.MarkAsMergedOperation_3, progress);
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
    }

	/**
	 * Perform the check in and mark-as-merged processes.
	 * @param affectedConfigurations 
	 * @param monitor 
	 */
	private void doMarkAsMerged(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor)
		throws TeamRepositoryException, FileSystemException {
		// The ticks used below add up to 100: 1+24+5+5+20+45. The final 45 goes to only one of the
		// two updateCopyFileArea calls, depending on whether the server call fails.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// organize the logical changes by configuration
        Map<ConfigurationFacade,Map<UUID, ILogicalChange>> organizedChanges = organizeChanges(getChanges());
        Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = getCopyFileAreasAffected(affectedConfigurations, progress.newChild(1));

        // Pending changes must be checked in before the server marks the items merged. Without
        // this, local edits to those items would not be part of the merged state.
        checkinPendingChanges(organizedChanges, affectedAreas, problemHandler, progress.newChild(24));
        if (progress.isCanceled())
            throw new OperationCanceledException();
        
        // This runs after check-in and before the server call, against the connection's current
        // conflict report.
        verifyChangesMerged(organizedChanges, affectedAreas, problemHandler, progress.newChild(5));
        if (progress.isCanceled())
            throw new OperationCanceledException();

        // This only warns. The operation goes on unless the handler's own call throws.
        checkForExternalLinkDifferences(problemHandler, progress.newChild(5));
  
        // This is the last chance for the user to cancel. Everything after it changes state on the
        // server.
        confirmMarkAsMerged(problemHandler);

        FileSystemServiceProxy fileSystemService = ((FileSystemManager)FileSystemCore.getFileSystemManager(connection.teamRepository())).getFileSystemService();
        List<IUpdateReport> updateReports;        
        try { 
            // The full changes collection is sent. It may have grown through the missing-required
            // prompt and processDuplicateItemIDs.
            updateReports = fileSystemService.markAsMerged(connection, changes, progress.newChild(20));
        } 
        catch (TeamRepositoryException e) {
            //conflict report in exception updates copy file areas
            if (e.getData() instanceof ConflictResolutionReport) {
            	collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, e.getMessage(), e));
            	if (e.getCause() != null) {
            		collectStatus(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, e.getCause().getMessage()));
            	}
                updateCopyFileArea((ConflictResolutionReport)e.getData(), problemHandler, progress.newChild(45));
            }
            // The exception is always rethrown, whether or not a report was attached.
            throw e;
        }
        //if the update reports are not empty, then update the copy file area
        if (!updateReports.isEmpty()) {
            updateCopyFileArea(updateReports, problemHandler, progress.newChild(45));
        }
		return;
	}

    /**
     * Check if the conflict items have external links and warn the user if they do.
     * 
     * @param problemHandler
     * @param progress
     * @throws TeamRepositoryException
     */
    private void checkForExternalLinkDifferences(MarkAsMergedDilemmaHandler problemHandler, IProgressMonitor progress) throws TeamRepositoryException {
        // Only the first link difference is needed. The loop stops at it, so at most one warning
        // is given however many conflicts differ.
        IUpdateReport conflictReport = connection.conflictReport();
        SubMonitor monitor = SubMonitor.convert(progress, conflictReport.conflicts().size());
        boolean foundLinkDifferences = false;
        for (IItemConflictReport conflict : conflictReport.conflicts()) {
            IVersionableHandle selectedContributorState = conflict.getSelectedContributorState();
            IVersionableHandle proposedContributorState = conflict.getProposedContributorState();
            // If exactly one side exists, any external link on that side counts as a difference.
            // If both sides are null, nothing is checked.
            if (selectedContributorState == null) {
                if (proposedContributorState != null) {
                    if (hasExternalLinks(proposedContributorState, monitor.newChild(1))) {
                        foundLinkDifferences = true;
                        break;
                    }
                }
            }
            else {
                if (proposedContributorState == null) {
                    if (hasExternalLinks(selectedContributorState, monitor.newChild(1))) {
                        foundLinkDifferences = true;
                        break;
                    }
                }
                else {
                    StateId<IVersionable> selectedStateId = new StateId<IVersionable>(selectedContributorState);
                    StateId<IVersionable> proposedStateId = new StateId<IVersionable>(proposedContributorState);
                    // Both states are fetched in a single round trip and their link sets compared.
                    // Each conflict's monitor is sized for one tick, and every branch uses it
                    // once.
                    FetchedItems<IVersionable> fetched = RepoFetcher.fetchItemsWithLinks(connection.teamRepository(), Arrays.asList(selectedStateId, proposedStateId), monitor.newChild(1));
                    ExternalLinks selectedExternalLinks = fetched.getLinks(selectedStateId);
                    ExternalLinks proposedExternalLinks = fetched.getLinks(proposedStateId);
                    if (!LinkUtils.areUnchanged(selectedExternalLinks, proposedExternalLinks)) {
                        foundLinkDifferences = true;
                        break;
                    }
                }
            }
        }
        if (foundLinkDifferences) {
            problemHandler.warnUnmergedRelatedArtifacts();
        }
    }

    private boolean hasExternalLinks(IVersionableHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
        StateId<IVersionable> stateId = new StateId<IVersionable>(handle);
        FetchedItems<IVersionable> fetched = RepoFetcher.fetchItemsWithLinks(connection.teamRepository(), Arrays.asList(stateId), monitor);
        ExternalLinks externalLinks = fetched.getLinks(stateId);
        // This assumes the fetch always returns a links object for the requested state. A null
        // would throw here.
        return !externalLinks.isEmpty(); 
    }

    /**
     * Only a result of 1 cancels. Every other result lets the operation go on.
     */
    private void confirmMarkAsMerged(MarkAsMergedDilemmaHandler ignoreSyncs)
            throws FileSystemException {
        int result = ignoreSyncs.confirmMarkAsMerged(changes);
        switch (result) {
        case 1:
            throw new OperationCanceledException();
        }
    }

    /**
     * Convert the logical changes into a map of maps.
     * The map key is the configuration
     * The map value is a map of item uuid and the logical change 
     * @param changesToSort - the input data
     * @return the map of maps of changes
     */
    private Map<ConfigurationFacade, Map<UUID, ILogicalChange>> organizeChanges(Collection<ILogicalChange> changesToSort) {
        // If two changes in one configuration share an item id, the later one replaces the
        // earlier. Each item ends up with exactly one change.
        Map<ConfigurationFacade, Map<UUID,ILogicalChange>> result = new HashMap<ConfigurationFacade, Map<UUID,ILogicalChange>>();
        
        for(ILogicalChange change : changesToSort) {
            //the configuration for this map of mappings
            ConfigurationFacade descriptor = new ConfigurationFacade(connection, change.component());
            
            //now step down another level to the map of changes by item
            Map<UUID, ILogicalChange> logicalChangesByVersionable = result.get(descriptor);

            if(logicalChangesByVersionable == null) {
                logicalChangesByVersionable = new HashMap<UUID, ILogicalChange>();
                result.put(descriptor ,logicalChangesByVersionable);
            }
            
            // The key is the item id, not the state. This is what lets required and selected
            // changes for the same item match in processDuplicateItemIDs.
            logicalChangesByVersionable.put(change.item().getItemId(),change);
        }
        return result;
    }
	

    /**
     * Check what we marked as merged and what is still in conflict
     * @param organizedChanges - the logical changes to be marked as merged
     * @param affectedAreas 
     * @param problemHandler 
     * @throws FileSystemException 
     * @throws TeamRepositoryException 
     */
    protected void verifyChangesMerged(final Map<ConfigurationFacade,Map<UUID, ILogicalChange>> organizedChanges, 
    								    Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, 
    								    MarkAsMergedDilemmaHandler problemHandler, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
		List<ILogicalChange> unmergedChanges = NewCollection.arrayList();
		/*
		 * verify that the changes were marked as merged.
		 */
		IUpdateReport conflictReport = connection.conflictReport();

		// A conflict counts as merged when the selected contributor differs from the original one.
		// Deleting an existing selection, adding a selection where there was none, moving to a
		// different state, or a merged delete with no proposed side all count.
		for (IItemConflictReport conflict : conflictReport.conflicts()) {
			boolean wasMerged = false;
			IVersionableHandle selectedContributorState = conflict.getSelectedContributorState();
			IVersionableHandle proposedContributorState = conflict.getProposedContributorState();
			IVersionableHandle originalSelectedContributorState = conflict.getOriginalSelectedContributorState();
			if (selectedContributorState == null && originalSelectedContributorState != null) {
				//delete contributor was selected, and the proposed contributor's changes were discarded
				wasMerged = true;
			} else if (selectedContributorState != null && originalSelectedContributorState == null) {
				//contributor was added to prevent ancestry from being orphaned.
				wasMerged = true;
			} else if (selectedContributorState == null && originalSelectedContributorState == null) {
				if (proposedContributorState == null) {
					//a delete was marked as merged
					wasMerged = true;
				}
			} else if (!selectedContributorState.sameStateId(originalSelectedContributorState)) {
				//selected contributor has changed
				wasMerged = true;
			}
			// Conflicts still unmerged are reported only when this operation asked for them.
			// Conflicts it did not touch are ignored.
			if (!wasMerged) {
    			ConfigurationFacade descriptor = new ConfigurationFacade(connection, conflict.getComponent());
    			Map<UUID, ILogicalChange> changesToMarkAsMerged = organizedChanges.get(descriptor);
				if (changesToMarkAsMerged != null && changesToMarkAsMerged.containsKey(conflict.item().getItemId())) {
					ILogicalChange change = changesToMarkAsMerged.get(conflict.item().getItemId());
					//If the change (a delete) is for a parent item with no selected contributor,
					//then a new version of the parent was added to preserve ancestry
					//and the client considers the change to be merged.  Do not report as unmerged change.
			    	if (!isEvilTwin(conflict, change, descriptor, affectedAreas, monitor)) {
			    		unmergedChanges.add(change);
			    	}
				}
			}
		}

		if (!unmergedChanges.isEmpty()) {
			// 0 goes on, 1 cancels, and any other value fails the whole operation.
			int result = problemHandler.unmergedChanges(unmergedChanges);
			switch (result) {
			case 0:
				break;
			case 1:
				throw new OperationCanceledException();
			default:
				throw new FileSystemException(Messages.MarkAsMergedOperation_2);
			}
		}
    }

    /**
     * Compare the conflict between the deleted item and another item with the same itemId.
     * If the selected contributor is null, there's a new version of the parent which is not shared.
     * If the paths and type match, the deleted item was replaced by share,
     * an 'Evil Twin' by definition.
     *
     * @param conflict
     * @param change
     * @param descriptor
     * @param affectedAreas 
     * @return
     * @throws FileSystemException 
     */
	/*
	 * Given a delete marked as merged, check to see if the deleted item has been replaced by a new item with the same itemId.
	 */
	private boolean isEvilTwin(IItemConflictReport conflict, ILogicalChange change, ConfigurationFacade descriptor, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor monitor) throws FileSystemException {
		boolean evilTwin = false;
		// Only sandboxes that load the conflict's configuration are checked. The first positive
		// match stops the search.
		SubMonitor progress = SubMonitor.convert(monitor, affectedAreas.size());
        for (Map.Entry<ISandbox,Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
            ISandbox sandbox = entry.getKey();
            Set<ConfigurationFacade> configurationsLoaded = entry.getValue();
            if (configurationsLoaded.contains(descriptor)) {
                evilTwin |= isEvilTwin(sandbox, conflict, change, progress.newChild(1));
                if (evilTwin) break;
            }
		}
		return evilTwin;
	}

	/**
	 * Checks a single sandbox for an item of the conflict's type at the deleted item's path.
	 * @param sandbox
	 * @param conflict
	 * @param change
	 * @param progress
	 * @return
	 * @throws FileSystemException
	 */
	private boolean isEvilTwin(ISandbox sandbox, IItemConflictReport conflict, ILogicalChange change, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 2);
    	IVersionableHandle selectedContributorState = conflict.getSelectedContributorState();
    	IVersionableHandle proposedContributorState = conflict.getProposedContributorState();
    	IVersionableHandle originalSelectedContributorState = conflict.getOriginalSelectedContributorState();
		// This only applies when neither the selected nor the original selected contributor exists
		// but a proposed one does. Every other shape returns false without touching the sandbox.
		if (selectedContributorState == null && originalSelectedContributorState == null && proposedContributorState != null) {
    		//we have a delete recorded for a parent folder where the new child folder had no selected contributor
			//get the prospective full path of the deleted item, then see if an item of the same type exists there.
	    	//if yes, then we have an evil twin.
			IRelativeLocation relativeLocation = sandbox.getPathRelativeToShares(connection.getContextHandle(), conflict.getComponent(), Collections.singletonList(change.getAncestorPathHint()), monitor.newChild(1)).get(0);
			if (relativeLocation != null) {
				Shareable shareable = (Shareable)sandbox.findShareable(relativeLocation, ResourceType.getResourceType(conflict.item()));
				ResourceType type = shareable.getResourceType(monitor.newChild(1));
				// The item at that path must exist and have the same resource type as the conflict
				// item. For example, a file where the conflict is a folder does not count.
				if (type != null && type == ResourceType.getResourceType(conflict.item())) {
					return true;
					
				}
			}
    	}
    	return false;
	}

    /**
     * Look through the changes to find any unchecked in changes.  If there are any unchecked in changes, default some operations
     * and run the checkin operation
     * @param changes 
     * @param affectedAreas 
     * @param problemHandler 
     * @param progress 
     * @throws FileSystemException 
     * @throws TeamRepositoryException 
     */
    private void checkinPendingChanges(final Map<ConfigurationFacade,Map<UUID, ILogicalChange>> changes, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, final MarkAsMergedDilemmaHandler problemHandler, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        final List<IStatus> skippedCheckins = new ArrayList<IStatus>();
        
        Collection<ILocalChange> pendingChanges = new ArrayList<ILocalChange>();
        SubMonitor monitor = SubMonitor.convert(progress, 110);
        // The refresh runs first so that the pending-change queries below see the current disk
        // state.
        handleRefresh(affectedAreas, monitor.newChild(10));

        //just need config components from cfa.  Outer set is still a map as we iterate here.
        SubMonitor iterMon = monitor.newChild(2).setWorkRemaining(affectedAreas.size());
        for (Map.Entry<ISandbox, Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
            ISandbox sandbox = entry.getKey();
            Set<ConfigurationFacade> configurationsForCFA = entry.getValue();
            SubMonitor subIterMon = iterMon.newChild(1).setWorkRemaining(configurationsForCFA.size());
            for (ConfigurationFacade descriptor : configurationsForCFA) {
                // Every configuration here came from the changes themselves, so this lookup is
                // expected to find a map.
                Map<UUID,ILogicalChange> toMarkAsMerged = changes.get(descriptor);
                ILocalChangeManager localChangeManager = FileSystemCore.getSharingManager().getLocalChangeManager();
                // Pending changes are synced before they are read. Otherwise getPendingChanges
                // could return a stale list.
                localChangeManager.syncPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(), sandbox, subIterMon.newChild(1));
                ILocalChange[] localChanges = localChangeManager.getPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(), sandbox);
                for (ILocalChange localChange : localChanges) {
                    // Only pending changes to items being marked as merged are checked in.
                    // Unrelated local edits are left alone.
                    if (toMarkAsMerged.containsKey(localChange.getTarget().getItemId()))
                        pendingChanges.add(localChange);
                }
            }
        }

        if (!pendingChanges.isEmpty()) {
            // 0 checks in and goes on, 1 cancels, and any other value fails without checking in.
            int result = problemHandler.uncheckedInChanges(pendingChanges);
            switch (result) {
            case 0:
                break;
            case 1:
                throw new OperationCanceledException();
            default:
                throw new FileSystemException(Messages.MarkAsMergedOperation_1);
            }

            // Handle some check in issue
            CommitDilemmaHandler skipChecker = new CommitDilemmaHandler() {
                @Override
                public int encodingErrors(Collection<? extends IEncodingUploadFailure> failedUploads, IProgressMonitor monitor) {
                    // The user's handler still decides the outcome. This wrapper only records the
                    // failures it chose to skip, so they can be reported after the check-in.
                    int result = problemHandler.encodingErrors(failedUploads, monitor);

                    for(IEncodingUploadFailure failure: failedUploads) {
                        if (failure.isSkipFailure())
                            skippedCheckins.add(failure.getStatus());
                    }
                    return result;
                }

                @Override
                public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedFiles, IProgressMonitor monitor) throws FileSystemException {
                    int result = problemHandler.lineDelimiterErrors(failedFiles, monitor);
                    for (ILineDelimiterUploadFailure failure: failedFiles) {
                        if(failure.isSkipFailure())
                            skippedCheckins.add(failure.getStatus());
                    }
                    return result;
                }

                @Override
                public int predecessorContentDeletedErrors(Collection<IShareable> failedUploads) {
                    int result = problemHandler.predecessorContentDeletedErrors(failedUploads);
                    // Result 3 is treated as skipping these shareables. Each one is recorded as an
                    // error status.
                    if (result == 3) {
                    for (IShareable shareable: failedUploads) {
                            skippedCheckins.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.MarkAsMergedOperation_5, shareable.getLocalPath().toString())));
                    }
                    }
                    return result;
                }

                @Override
                public int localConflicts(List<IShareable> conflictedLocalChanges) {
                    int result = problemHandler.localConflicts(conflictedLocalChanges);
                    if (result == 3) {
                    for (IShareable shareable: conflictedLocalChanges) {
                            skippedCheckins.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.MarkAsMergedOperation_6, shareable.getLocalPath().toString())));
                    }
                    }
                    return result;
                }
            };


            ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(skipChecker, new IRepositoryResolver() {
                @Override
                public ITeamRepository getRepoFor(String uri, UUID id) throws TeamRepositoryException {
                    // Only the connection's own repository is resolved. Any other repository id
                    // gives null.
                    if (id.equals(connection.teamRepository().getId())) {
                        return connection.teamRepository();
                    }
                    return null;
                }
            });
            if (nonAtomicCommitIsAnOption)
                op.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
            else
                op.disableNonAtomicCommit();
            op.requestCheckin(pendingChanges.toArray(new ILocalChange[pendingChanges.size()]), null /* No notes */,
                    Messages.MarkAsMergedOperation_ChangeSetDefaultComment, monitor.newChild(1));
            // The in-sync check is turned off for the nested check-in. This operation has already
            // verified sync itself, under the same lock.
            disableVerifyInSync(op);
            op.run(monitor.newChild(90));

            // Any skipped file means the merge would not include its local edits. The operation
            // therefore stops here with all the skip statuses, before anything is marked as
            // merged.
            if (!skippedCheckins.isEmpty()) {
                MultiStatus status = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.MarkAsMergedOperation_1, null);
                for (IStatus childStatus: skippedCheckins) {
                    status.add(childStatus);
                }
                throw new FileSystemStatusException(status);
            }
        }
        monitor.done();
    }

    private void handleRefresh(Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress)
            throws FileSystemException, TeamRepositoryException {
        // When refresh is off, the 10 ticks allotted to this step are left unused.
        if (!getRefreshBeforeRun()) return;
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        monitor.setTaskName(Messages.MarkAsMergedOperation_4);
        Collection<IShareable> toRefresh = ChangeSetRefreshUtils.refreshLocalForLogicalChanges(getConnection(), affectedAreas.keySet(), getChanges(), monitor.newChild(10));
        // cache refresh
        List<IShareable> shareables = ChangeSetRefreshUtils.rationalizeRefreshTree(toRefresh);
        // Work is resized once the shareable count is known: 1 tick per cached subtree, one batch
        // of that same count for the local change refresh, and 10 per sandbox. For 2 sandboxes and
        // 3 shareables that is 2*10 + 3*2 = 26.
        monitor.setWorkRemaining(affectedAreas.size()*10 + shareables.size()*2);
        for(IShareable shareable : shareables){
            ((Shareable)shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
        }
        
        // local change refresh
        LocalChangeManager.getInstance().refreshChanges(shareables, monitor.newChild(shareables.size()));

        // syncPendingChanges refresh
        for (Map.Entry<ISandbox, Set<ConfigurationFacade>> area : affectedAreas.entrySet()) {
            SubMonitor descMon = monitor.newChild(10);
            descMon.setWorkRemaining(area.getValue().size());
            for (ConfigurationFacade desc : area.getValue()) {
                LocalChangeManager.getInstance().syncPendingChanges(desc.getConnectionHandle(), desc.getComponentHandle(), area.getKey(), descMon.newChild(1));
            }
        }
    }

    /**
     * Given a set of configurations, find the Copy File Areas which are affected.
     * @param affectedConfigurations - configurations affected by the conflict resolution
     * @return a map of sandboxes affected, together with those of the given configurations
     * that each sandbox loads.
     * @throws FileSystemException 
     */
    protected final Map<ISandbox, Set<ConfigurationFacade>> getCopyFileAreasAffected(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress) throws FileSystemException {
        //return variable with all the copy file areas touched and a list of the affected configurations associated with that copy file area.
        Map<ISandbox, Set<ConfigurationFacade>> result = new HashMap<ISandbox, Set<ConfigurationFacade>>();

        SubMonitor monitor = SubMonitor.convert(progress, affectedConfigurations.size());

        ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;

        //for each configuration, find the copy file areas that load it
        for (ConfigurationFacade configuration : affectedConfigurations) {
            // A configuration loaded by no copy file area adds nothing. The resulting map can then
            // be empty, and later steps simply do nothing.
            Collection<ICopyFileArea> copyFileAreas = copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1));
            for (ICopyFileArea cfa : copyFileAreas) {
                // Sandbox wrappers are used as map keys. Two configurations that share an area
                // must map to the same key, which depends on Sandbox equality.
                ISandbox sandbox = new Sandbox(cfa);

                //get the configurations recorded so far for this copy file area
                Set configurations = result.get(sandbox);
                if (configurations == null) {
                    configurations = new HashSet<ConfigurationFacade>();
                    result.put(sandbox, configurations);
                }
                configurations.add(configuration);
            }
        }
        return result;
    }

    @Override
    public void addChangesToResolve(Collection<? extends ILogicalChange> moreChanges) {
        // Changes are held in a HashSet, so adding one that is already present has no effect.
        changes.addAll(moreChanges);
    }
    
    @Override
    public void disableNonAtomicCommit() {
        nonAtomicCommitIsAnOption = false;
    }
    
    @Override
    public void enableNonAtomicCommit(int numberUploads) {
        nonAtomicCommitIsAnOption = true;
        nonAtomicCommitFileUploadLimit = numberUploads;
        
    }


    @Override
    public final void setRefreshBeforeRun(boolean newValue) {
        this.refreshBeforeRun = newValue;
    }
    
    @Override
    public final boolean getRefreshBeforeRun() {
        return refreshBeforeRun;
    }

    @Override
    protected Collection<ILogicalChange> getChanges() {
        return changes;
    }
    
    /**
     * Moves required changes whose item is already selected in the same configuration into the selected changes,
     * and returns the required changes that are still missing.
     * @param selectedChanges
     * @param requiredChanges
     * @return the missing required changes
     */
    private Collection<ILogicalChange> processDuplicateItemIDs(Collection<ILogicalChange> selectedChanges,
            Collection<ILogicalChange> requiredChanges) {
        // Both collections are indexed by configuration and item id. This matches required changes
        // to selected ones by item, not by change identity.
        Map<ConfigurationFacade,Map<UUID, ILogicalChange>> selectedChangesByComponent = organizeChanges(selectedChanges);
        Map<ConfigurationFacade,Map<UUID, ILogicalChange>> requiredChangesByComponent = organizeChanges(requiredChanges);

        Collection<ILogicalChange> missingChanges = new ArrayList<ILogicalChange>();
        Collection<ILogicalChange> toAdd = new ArrayList<ILogicalChange>(requiredChanges.size());
        for (Map.Entry<ConfigurationFacade,Map<UUID, ILogicalChange>> selectedEntry : selectedChangesByComponent.entrySet()) {
            // Matched configurations are removed here. That way the loop below only sees
            // configurations with nothing selected, and all of their required changes are missing.
            Map<UUID, ILogicalChange> componentMissingChanges = requiredChangesByComponent.remove(selectedEntry.getKey());
            if (componentMissingChanges == null || componentMissingChanges.isEmpty())
                continue;
            for (ILogicalChange selectedChange : selectedEntry.getValue().values()) {
                ILogicalChange transfer = componentMissingChanges.remove(selectedChange.item().getItemId());
                if (transfer != null) {
                    if (isTracingEnabled())
                        trace("Required Change Added: "+transfer.toString()); //$NON-NLS-1$
                    toAdd.add(transfer);
                }
            }
            missingChanges.addAll(componentMissingChanges.values());
        }
        for (Map<UUID, ILogicalChange> componentMissingChanges : requiredChangesByComponent.values()) {
            missingChanges.addAll(componentMissingChanges.values());
        }
        // These changes are added only after iteration, because selectedChanges fed the map being
        // walked. When this is the changes field, the caller sees the additions too.
        selectedChanges.addAll(toAdd);
        if (isTracingEnabled() && !missingChanges.isEmpty()) {
            for (ILogicalChange change : missingChanges) {
                trace("Required Change Missing: "+change.toString()); //$NON-NLS-1$
            }
        }
        return missingChanges;
    }
}
