/*
 * Discards queued change sets from one or more workspace connections and then brings the local
 * copy file areas in line with the result. Callers queue work through discard, and the map from
 * workspace to change set handles is the state every later step reads. When the inherited run
 * calls execute, it fetches the change sets to find the affected component configurations and
 * takes a write lock on them. It then runs the inner discard inside the file system lock. That
 * inner discard verifies sync, locks copy file areas, checks in pending changes, discards on the
 * server, and applies the update locally, optionally removing work item links and releasing
 * exclusive file locks.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IWorkItemsLinksRemover;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDiscardOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class DiscardOperation extends ChangeHistoryChangeSetsOperation implements IDiscardOperation {

	/**
	 * Keyed by workspace connection; each list holds handles whose item IDs are unique within that
	 * workspace, which discard enforces before appending.
	 */
	private final Map<IWorkspaceConnection, List<IChangeSetHandle>> discardRequests;
	private final DiscardDilemmaHandler problemHandler;
	/**
	 * Off unless set; when true, each workspace's discard is followed by a call to the first
	 * contributed work item links remover.
	 */
	private boolean discardWorkItemsLinks;
	/**
	 * When true, every lock returned by updateComponentLocks is released without asking the
	 * dilemma handler.
	 */
	private boolean autoReleaseLocks = false;
	
	public DiscardOperation(DiscardDilemmaHandler dilemmaHandler) {
		// A null handler is replaced by the default both here and in problemHandler, so the
		// superclass and this class work from a default rather than null.
		super(dilemmaHandler == null ? DiscardDilemmaHandler.getDefault_2() : dilemmaHandler);
		this.problemHandler= dilemmaHandler == null ? DiscardDilemmaHandler.getDefault_2() : dilemmaHandler;
		discardRequests = new HashMap<IWorkspaceConnection, List<IChangeSetHandle>>();
	}

	@Override
	public void discard(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changeSetsToDiscard)  {
		if (workspace == null)
			throw new IllegalArgumentException();
		if (changeSetsToDiscard == null)
			throw new IllegalArgumentException();
		
		// Rejects a batch that repeats an item ID: for handles A, B, A the second A fails before
		// anything is queued, so a rejected call leaves the queue unchanged.
		Set<UUID> checkForDuplicateInput = new HashSet<UUID>();
		for (IChangeSetHandle cs : changeSetsToDiscard) {
			if (!checkForDuplicateInput.add(cs.getItemId()))
				throw new IllegalArgumentException();
		}
		
		List<IChangeSetHandle> toDiscard = discardRequests.get(workspace);
		if (toDiscard != null) {
			// Check for duplicate input that was already requested for this workspace
			Set<UUID> alreadyExisting = new HashSet<UUID>();
			for (IChangeSetHandle cs: toDiscard) {
				alreadyExisting.add(cs.getItemId());
			}
			// removeAll returns true when any incoming ID is already queued for this workspace;
			// queuing A and then calling again with A fails here.
			if (checkForDuplicateInput.removeAll(alreadyExisting))
				throw new IllegalArgumentException();
		} else {
			toDiscard = new ArrayList<IChangeSetHandle>();
			discardRequests.put(workspace, toDiscard);
		}
		
		// Reached only after both duplicate checks pass, so the list never gains a repeated ID.
		toDiscard.addAll(changeSetsToDiscard);
	}


	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		ThreadCheck.checkLongOpsAllowed();
		// The 100 units split as 4 for fetching change sets, 1 for the workspace lock and 95 for
		// the discard itself.
		SubMonitor progress = SubMonitor.convert(monitor, Messages.DiscardOperation_ProgressMessage, 100);
		
		// Filled by getAffectedConfigurations with the fetched change sets and then handed to the
		// workspace lock.
		Collection<IAuditable> determinants = new ArrayList<IAuditable>();
		final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(determinants, progress.newChild(4));
		
		// Released in the finally block, so a failure or cancellation inside the discard does not
		// leave the workspace lock held.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, determinants, progress.newChild(1));
		try {
			// The runnable may only throw InvocationTargetException or InterruptedException, so
			// checked exceptions are wrapped. runWithinFileSystemLock rethrows a
			// TeamRepositoryException cause as is and wraps any other cause in a new
			// TeamRepositoryException naming the operation.
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						discard(affectedConfigurations, monitor);
					} catch (FileSystemException e) {
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			};
			runWithinFileSystemLock(runnableWithProgress, Messages.DiscardOperation_0, progress.newChild(95));
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
		}
	}

	private void discard(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException, InvocationTargetException {
    	// Total work is three units per queued workspace plus 23; two workspaces give 29.
    	SubMonitor progress = SubMonitor.convert(monitor, Messages.DiscardOperation_ProgressMessage, 3*discardRequests.size() + 23);
    	// The sync check is skipped when it is disabled on this operation or when the out-of-sync
    	// handler will ignore every out-of-sync share anyway.
    	if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
			final SubMonitor iterProgress = progress.newChild(1);
			iterProgress.setWorkRemaining(affectedConfigurations.size());
			IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
			for (ConfigurationFacade configurationDescriptor : affectedConfigurations) {
				// Adds one verification target per affected configuration; each getConnection call
				// draws one unit from iterProgress.
				verifyOp.addToVerify(configurationDescriptor.getConnection(iterProgress.newChild(1)), configurationDescriptor.getComponentHandle());
			}
			verifyOp.run(progress.newChild(10));
    	}
    	
    	if (progress.isCanceled())
			throw new OperationCanceledException();
		
		// Lock just the components being updated
		ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
		// Taken after the sync check and released in the finally block below, so every exit from
		// the discard loop frees the copy file areas.
		ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
		try {
	    	// Let's check for pending changes and ask the user how he wants to handle them
    		checkinPendingChanges(affectedConfigurations, problemHandler, true, progress.newChild(10));

	    	// Now perform the discard of the change sets
    		for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : discardRequests.entrySet()) {
		    	try {
		    		IWorkspaceConnection workspaceConnection = entry.getKey();
		    		List<IChangeSetHandle> changeSetHandles = entry.getValue();
		
		    		if (progress.isCanceled()) 
		    			throw new OperationCanceledException();
					// The server returns an update report for the discard, which the nested
					// UpdateOperation then applies to the local file system.
					IUpdateReport report = workspaceConnection.discardChangeSets(false, changeSetHandles, progress.newChild(changeSetHandles.size()));
					UpdateOperation updateOperation = new UpdateOperation(workspaceConnection, Collections.singletonList(report), 3, problemHandler, null);
					// Sync was already verified above for all affected configurations, so the
					// nested update does not repeat it.
					disableVerifyInSync(updateOperation);
					updateOperation.run(progress.newChild(changeSetHandles.size()));
					
					// Remove any work item links if requested
					if (discardWorkItemsLinks) {
						removeWorkItemLinks(entry, progress);
					}
					
   	                // With no exclusive lock patterns for this workspace there are no locks to
   	                // release, so the loop moves to the next workspace.
   	                List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(workspaceConnection, progress.newChild(1));
   	                if (matchers.size() == 0)
   	                	continue;
   	                
   	                Map<IStreamLockReport, IWorkspaceConnection> locksHeld = ExclusiveFileLockPatternUtil.getLocksHeldByUser(workspaceConnection, changeSetHandles, progress.newChild(50));
   	                if (locksHeld == null || locksHeld.size() <= 0)
   	                	continue;
   	                
    				// Only locks that survive updateComponentLocks are offered for release; a null
    				// or empty result skips the workspace.
    				Map<IStreamLockReport, IWorkspaceConnection> locksHeld2 = ExclusiveFileLockPatternUtil.updateComponentLocks(workspaceConnection, locksHeld, progress.newChild(10));
    				if (locksHeld2 == null || locksHeld2.size() == 0)
    					continue;
    				Map<IStreamLockReport, IWorkspaceConnection> locksToRelease = null;
					if (autoReleaseLocks) {
						locksToRelease = locksHeld2;
					} else {
						// The handler returns the subset the user chose; an empty map keeps every
						// lock.
						locksToRelease = problemHandler.locksToRelease(locksHeld2);
					}
					if (locksToRelease.isEmpty())
						continue;

 					ExclusiveFileLockPatternUtil.releaseLocks(locksToRelease, problemHandler.getLockDilemmaHandler(), progress.newChild(10));

 					// Refresh file attributes if lock removed
 					ExclusiveFileLockPatternUtil.refreshFileAttributes(locksToRelease, affectedConfigurations, workspaceConnection, matchers, true, progress.newChild(10));

		    	} catch (PatchInProgressException e) {
					// A patch in progress aborts the whole loop, and the wrapper unwraps it back
					// to a TeamRepositoryException.
					throw new InvocationTargetException(e);
				} catch (TeamRepositoryException e) {
		    		// Other repository errors are collected and the loop continues with the next
		    		// workspace; FileSystemOperation.run reports all collected statuses as one
		    		// exception after execute finishes.
		    		collectStatus(new Status(Status.ERROR, "com.ibm.team.filesystem.client", "Error while discarding change set", e)); //$NON-NLS-1$ //$NON-NLS-2$
		    	}
    		}
		} finally {
			copyFileAreaLock.release(progress.newChild(1));
		}
	}

	/**
	 * Fetches the full change sets for each queued workspace with a single shared monitor, and
	 * adds them all to determinants for the workspace lock. It also adds a configuration built
	 * from each change set's component and its workspace.
	 */
	private Set<ConfigurationFacade> getAffectedConfigurations(Collection<IAuditable> determinants, IProgressMonitor monitor) throws TeamRepositoryException {
		HashSet<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
		for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : discardRequests.entrySet()) {
    		IWorkspaceConnection workspaceConnection = entry.getKey();
    		List<IChangeSetHandle> changeSetHandles = entry.getValue();

    		List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSetHandles, 0, monitor);
    		determinants.addAll(changeSets);
    		for (IChangeSet changeSet : changeSets) {
    			affectedConfigurations.add(new ConfigurationFacade(workspaceConnection, changeSet.getComponent()));
    		}
		}
		return affectedConfigurations;
	}
	
	/**
	 * Refreshes local state for the removal of each workspace's queued handles in turn, all
	 * sharing the same monitor.
	 */
	@Override
	protected void refreshLocal(IFilesystemRefresher refresher,
			Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,
			IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : discardRequests.entrySet()) {
    		IWorkspaceConnection workspaceConnection = entry.getKey();
    		List<IChangeSetHandle> changeSetHandles = entry.getValue();
			ChangeSetRefreshUtils.refreshLocalForRemoval(refresher, affectedAreas, workspaceConnection, changeSetHandles,
					progress);
		}
	}
	
	/**
	 * Instantiates the contributed classes one by one and uses only the first that implements
	 * IWorkItemsLinksRemover, then returns. A CoreException during instantiation is swallowed so
	 * the next contribution is tried. If no contribution matches, nothing is removed and nothing
	 * is logged.
	 */
	private void removeWorkItemLinks(Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry, IProgressMonitor monitor)
			throws TeamRepositoryException {
		IExtensionPoint extension = Platform.getExtensionRegistry().getExtensionPoint(
				"com.ibm.team.filesystem.client", "workItemLinksRemover"); //$NON-NLS-1$ //$NON-NLS-2$
		if (extension != null) {
			IExtension[] extensions = extension.getExtensions();
			for (int i = 0, max = extensions.length; i < max; i++) {
				IConfigurationElement[] configElements = extensions[i]
						.getConfigurationElements();
				for (int j = 0, max2 = configElements.length; j < max2; j++) {
					try {
						Object execExt = configElements[j]
								.createExecutableExtension("class"); //$NON-NLS-1$
						if (execExt instanceof IWorkItemsLinksRemover) {
							List<IChangeSetHandle> list = entry.getValue();
							// One unit of work per change set in this workspace.
							SubMonitor subMonitor = SubMonitor.convert(monitor,
									Messages.DiscardOperation_WorkItemLinksProgressMessage, list.size());
							((IWorkItemsLinksRemover) execExt).removeWorkItemLinks(entry.getKey(), list, subMonitor);
							// only the first matching implementation is used
							return;
						}
					} catch (CoreException e) {
						// try the next one
					}
				}
			}
		} else {
			// A missing extension point is only logged as a warning, so the discard itself still
			// counts as successful.
			LoggingHelper.log(new Status(Status.WARNING,
					"com.ibm.team.filesystem.client", "Missing extension point for work item remover")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setRemoveWorkItemLinks(boolean value) {
		// Read during execute, so it takes effect only if set before run.
		this.discardWorkItemsLinks = value;
	}

	@Override
	public void setAutoReleaseLocks(boolean value) {
		// Read during execute, so it must also be set before run to bypass the lock prompt.
		this.autoReleaseLocks = value;
	}
}
