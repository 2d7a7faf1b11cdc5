package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.operations.IFilesystemRefresher;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.ICheckinOptions;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of {@link IUnshareOperation}.
 */
public class UnshareOperation extends FileSystemOperation implements IUnshareOperation, ICheckinOptions {

	private ArrayList<IShare> sharesToUnshare;
	private boolean deleteContent;
	private Map<IConfigurationDescriptor, List<Shareable>> shareablesToUnshare;
	private ArrayList<IConfigurationDescriptor> configurationsToUnshare;
	private UnshareDilemmaHandler unshareDilemmaHandler;
	private final Log traceLog;

    /**
     * @see IFilesystemRefresher
     */
    private static class Refresher implements IFilesystemRefresher {

        private List<IShareable> shareables= new LinkedList<IShareable>();
        private Map<ISandbox, Map<UUID, Set<UUID>>> fullyRefreshedComponents = new HashMap<ISandbox, Map<UUID,Set<UUID>>>();

        @Override
        public void addToRefresh(IShareable toAdd) {
            this.shareables.add(toAdd);
        }
        
        @Override
        public void addToRefresh(Collection<IShareable> toAdd) {
            this.shareables.addAll(toAdd);
        }
        
        /**
         * @see IFilesystemRefresher
         */
        @Override
        public void addToRefresh(Collection<ISandbox> affectedAreas, IContextHandle contextHandle, IComponentHandle component, IProgressMonitor progress) throws FileSystemException {
            SubMonitor sbMon = SubMonitor.convert(progress);
            sbMon.setWorkRemaining(affectedAreas.size());
            for (ISandbox sandbox : affectedAreas) {
                // Each component is refreshed only once per sandbox and context
                if (!shouldRefreshComponent(sandbox, contextHandle, component)) {
                    continue;
                }
                
                for (IShare share : SharingManager.getInstance().allShares(sandbox.getRoot(),
                            contextHandle, component, sbMon.newChild(1))) {
                    addToRefresh(share.getShareable());
                }
            }
        }
        
        private boolean shouldRefreshComponent(ISandbox sandbox, IContextHandle contextHandle, IComponentHandle componentHandle) {
            // Sandboxes are map keys here. The sandboxes passed in are new Sandbox wrappers per
            // call, so they are matched through Sandbox's own equality.
            Map<UUID, Set<UUID>> refreshedContexts = this.fullyRefreshedComponents.get(sandbox);
            if (refreshedContexts == null) {
                refreshedContexts = new HashMap<UUID, Set<UUID>>();
                this.fullyRefreshedComponents.put(sandbox, refreshedContexts);
            }
            
            Set<UUID> refreshedComponents = refreshedContexts.get(contextHandle.getItemId());
            if (refreshedComponents == null) {
                refreshedComponents = new HashSet<UUID>();
                refreshedContexts.put(contextHandle.getItemId(), refreshedComponents);
            }
            
            // Set.add returns false if the component was already recorded for this sandbox and
            // context, so each triple is refreshed at most once.
            return refreshedComponents.add(componentHandle.getItemId());
        }
    }
	
	/**
	 * Whether a sandbox refresh should be executed within {@link #run(IProgressMonitor)}
	 * before modifications are made to the sandbox.
	 */
	private boolean refreshBeforeRun = false;
	
	/**
	 * Whether non-atomic commits are an option to be used if outgoing
	 * changes cannot be checked in.  Default value 'true'.
	 */
	private boolean nonAtomicCommitIsAnOption = true;
    
    /**
     * Non-atomic upload limit for commits if outgoing changes cannot be checked
     * in.  Default value 200.
     */
    private int nonAtomicCommitFileUploadLimit = 200;

	private IRepositoryResolver resolver;
	
	/**
	 * Sorts shareables using the following conventions:
	 * <p>
	 * <ol>
	 * <li> one shareable comes before another if that shareable has more parents/is more nested</li>
	 * <li> if the number of parents for both is the same, then shareables are sorted in reverse alphabetical order</li>
	 * </ol>
	 */
	private Comparator<Shareable> comparator = new Comparator<Shareable>() {
        @Override
        public int compare(Shareable one, Shareable two) {
			// Deeper paths sort first. For example, "/a/b/c" (3 segments) comes before "/a/b" (2
			// segments): 2 - 3 = -1.
			int result = two.getLocalPath().segmentCount() - one.getLocalPath().segmentCount();
			// At equal depth the order is reverse string order, so "/p/b" comes before "/p/a".
			// Because of this, nested shareables are always unshared before the shareables that
			// contain them.
			return result == 0 ? two.getLocalPath().toString().compareTo(one.getLocalPath().toString()) : result;
        }
    };

	public UnshareOperation(UnshareDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
		super(dilemmaHandler != null ? dilemmaHandler : UnshareDilemmaHandler.getDefault());
		// The cast holds because the superclass was given either the caller's handler or the
		// default, and both are UnshareDilemmaHandler instances.
		this.unshareDilemmaHandler = (UnshareDilemmaHandler) getDilemmaHandler();
		this.deleteContent = false;
		this.configurationsToUnshare = new ArrayList<IConfigurationDescriptor>();
		this.sharesToUnshare = new ArrayList<IShare>();
		this.shareablesToUnshare = new HashMap<IConfigurationDescriptor, List<Shareable>>();
		this.resolver = resolver;

		// The log is kept only if tracing is on when the operation is built. If tracing is off at
		// that point, nothing is traced for this instance even if it is turned on later.
		final Log log = LoggingHelper.getLog(UnshareOperation.class);
		if (log != null && log.isTraceEnabled()) {
			traceLog = log;
		} else {
			traceLog = null;
		}
	}
	
	private void traceIfEnabled(String message) {
		// The level is checked again because tracing can be switched off after construction.
		if (traceLog != null && traceLog.isTraceEnabled()) {
			traceLog.trace(message);
		}
	}

	@Override
	public void requestUnshareShares(Collection<IShare> sharesToUnshare) {
		this.sharesToUnshare.addAll(sharesToUnshare);
	}
	
	@Override
	public void requestUnshare(IConnection connection, Collection<? extends IComponentHandle> components) {
		if (connection == null)
			throw new IllegalArgumentException("connection cannot be null"); //$NON-NLS-1$
		if (components == null)
			throw new IllegalArgumentException("component cannot be null"); //$NON-NLS-1$
		
		// A ConfigurationDescriptor is added for each component. An empty collection adds nothing
		// and is not rejected.
		for (IComponentHandle component : components) {
			ITeamRepository teamRepository = connection.teamRepository();
			configurationsToUnshare.add(new ConfigurationDescriptor(teamRepository.getId(), teamRepository.getRepositoryURI(), connection.getContextHandle(), component));
		}
	}

	@Override
	public void requestUnshare(Collection<? extends IConfigurationDescriptor> configurationsToUnshare) {
		if (configurationsToUnshare == null)
			throw new IllegalArgumentException();
		this.configurationsToUnshare.addAll(configurationsToUnshare);
	}

	@Override
	public void setDeleteContent(boolean deleteContentOnUnshare) {
		this.deleteContent = deleteContentOnUnshare;
	}

    /**
     * Syncs the pending changes of every affected configuration and asks the dilemma handler what
     * to do with any that are not checked in. The handler can check them in, cancel with
     * OperationCanceledException, or go on without them. The monitor has 150 ticks up front; it is
     * cut to 100 once the optional refresh is done.
     */
    private void checkinPendingChanges(Set<IConfigurationDescriptor> affectedConfigurations, UnshareDilemmaHandler problemHandler, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        HashMap<IConfigurationDescriptor, Collection<ILocalChange>> checkin = new HashMap<>();
        SubMonitor monitor = SubMonitor.convert(progress, 150);
        // The sandboxes are grouped per copy file area, so a sandbox that holds several affected
        // configurations is synced once for each of those configurations.
        Map<ISandbox, Set<IConfigurationDescriptor>> affectedAreas = getCopyFileAreasAffected(affectedConfigurations, monitor.newChild(1));
		if (getRefreshBeforeRun()) {
			monitor.setTaskName(Messages.ChangeHistoryChangeSetsOperation_REFRESHING_FILESYSTEM);

			// refresh local
			final Refresher refresher = new Refresher();
			refreshLocal(refresher, affectedAreas, monitor.newChild(10));
			// The refresh list may repeat shareables or hold nested ones, so it is reduced before
			// refreshing.
			List<IShareable> shareables = ChangeSetRefreshUtils.rationalizeRefreshTree(refresher.shareables);
			// After the refresh, the remaining work is n ticks for subtree refreshes, n for
			// refreshChanges, 10 for syncing and 100 for the rest. With 5 shareables this is 110 +
			// 10 = 120.
			monitor.setWorkRemaining(110 + shareables.size() * 2);
			for (IShareable shareable : shareables) {
				((Shareable) shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
			}
			LocalChangeManager.getInstance().refreshChanges(shareables, monitor.newChild(shareables.size()));
			// We've refreshed the filesystem, we now want to sync all pending changes
			// for the affected sandboxes
            SubMonitor syncMon = monitor.newChild(10);
            syncMon.setWorkRemaining(affectedAreas.size());
            for (Map.Entry<ISandbox, Set<IConfigurationDescriptor>> area : affectedAreas.entrySet()) {
                SubMonitor descMon = syncMon.newChild(1);
                descMon.setWorkRemaining(area.getValue().size());
                for (IConfigurationDescriptor desc : area.getValue()) {
                    LocalChangeManager.getInstance().syncPendingChanges(desc.getConnectionHandle(),
                            desc.getComponentHandle(), area.getKey(), descMon.newChild(1));
                }
            }
		}
		// Whether or not the refresh branch ran, the rest of the method works against the same 100
		// ticks: 5 for syncing, 10 for queueing the checkin and 84 for running it.
		monitor.setWorkRemaining(100);

		SubMonitor iterProgress = monitor.newChild(5).setWorkRemaining(affectedAreas.size());
		// Force currently pending changes to be resolved
		for (Map.Entry<ISandbox, Set<IConfigurationDescriptor>> entry : affectedAreas.entrySet()) {
			ISandbox sandbox = entry.getKey();

            Set<IConfigurationDescriptor> configurationsForCFA = entry.getValue();

			SubMonitor subIterProgress = iterProgress.newChild(1).setWorkRemaining(configurationsForCFA.size());
			for (IConfigurationDescriptor descriptor : configurationsForCFA) {
                ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
                lcm.syncPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(),
                        sandbox, subIterProgress.newChild(1));
                ILocalChange[] localChanges = lcm.getPendingChanges(descriptor.getConnectionHandle(),
                        descriptor.getComponentHandle(), sandbox);
                // Configurations with no pending changes are left out, so an empty map means there
                // is nothing to ask about.
                if (localChanges.length > 0){
                    List<ILocalChange> changes = Arrays.asList(localChanges);
                    changes = Collections.unmodifiableList(changes);
                    checkin.put(descriptor, changes);
                }
			}
		}

		// If anything needs to be checked in, ask what to do then perform the
		// checkin.
		if (!checkin.isEmpty()) {
		    
			// The handler gets a read-only view. The lists in the map are unmodifiable as well.
			int result = problemHandler.uncheckedInChanges(Collections.unmodifiableMap(checkin));

			// 0: check the changes in, 1: cancel, 3: go on without checking in
			if (result == 0) {
			    SubMonitor subProgress = monitor.newChild(10).setWorkRemaining(checkin.size()*2);
				ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(problemHandler.getCommitDilemmaHandler(), resolver);
				if (nonAtomicCommitIsAnOption) {
                    op.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
				} else {
                    op.disableNonAtomicCommit();
				}
				// This method has already synced the local changes, so the checkin is told not to
				// refresh again.
				op.setRefreshBeforeRun(false);
				for (Map.Entry<IConfigurationDescriptor, Collection<ILocalChange>> entry : checkin.entrySet()) {
	                Collection<ILocalChange> changesToCheckin = entry.getValue();
	                ILocalChange[] changes = changesToCheckin.toArray(new ILocalChange[changesToCheckin.size()]);
	                // The map only ever holds non-empty lists, so this check always passes here.
	                if (!changesToCheckin.isEmpty()) {
	                    // The comment is passed as an empty string and the change set target as
	                    // null.
	                    op.requestCheckin(changes, null, "", subProgress.newChild(1)); //$NON-NLS-1$
	                }
				}
				op.run(monitor.newChild(84));
			} else if (result == 1) {
				throw new OperationCanceledException();
			} else if (result != 3) {
			    throw new FileSystemException(Messages.ChangeHistoryChangeSetsOperation_0);
			}
		}
		monitor.done();
    }

    @Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {

	    // This also rebuilds shareablesToUnshare from sharesToUnshare. It runs before the file
	    // system lock is taken.
	    final Set<IConfigurationDescriptor> affected = getAffectedConfigurations();

	    // The steps run in this order: lock the copy file areas, check in pending changes,
	    // unshare, unload, then ask about empty sandboxes and release the lock. After that come
	    // the optional removal of empty sandboxes and the optional content deletion. With
	    // deleteContent the progress ticks are 1+8+10+30+10+1+10+30 = 100. Without it the unshare
	    // gets 60 ticks instead of 30 and no deletion slice is used.
	    IRunnableWithProgress workspaceOp = new IRunnableWithProgress() {
	        @Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				SubMonitor progress = SubMonitor.convert(monitor, "", 100); //$NON-NLS-1$
				
				final ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance; 
                int totalNumberOfSharablesToUnshare = 0;
                try {
                    ICopyFileAreaLockRequest lockRequest = cfaMgr.lockRequestFactory().getLockRequest(affected, true);
                    // The lock covers every affected configuration with a single request. It is
                    // released in the finally below, even on cancel or failure.
                    final ICopyFileAreasLock cfaLock = cfaMgr.lock(Collections.singleton(lockRequest), progress.newChild(1));
                    
                    final Map<ILocation, ISandbox> emptyCFAs = new HashMap<ILocation, ISandbox>();
                    // 0: remove the empty sandboxes, 1: cancel
                    int direction = 3;

                    try {
                        
                        
                        SubMonitor childMonitor = progress.newChild(8);
                        
                        /*
                         * The same CFAs can be involved in the unshare and in the unload process. We don't want to
                         * update the workspace component state twice.
                         */
                        Set<ICopyFileArea> interestingCopyFileAreas = new HashSet<ICopyFileArea>();
                        HashMap<RepoIdConnectionComponentTriple, Collection<ICopyFileArea>> componentsToUnload = 
                            new HashMap<RepoIdConnectionComponentTriple, Collection<ICopyFileArea>>();
                        int numCopyFileAreas = 0;
                        // Shareables for whole-component requests are found by scanning every
                        // share in each copy file area. Only shares whose triple is in the
                        // affected set are kept, because one area can also hold shares of
                        // components that are not affected.
                        if (configurationsToUnshare != null) {

                            childMonitor.setWorkRemaining(configurationsToUnshare.size());
                            for (IConfigurationDescriptor configuration : configurationsToUnshare) {
                                Collection<ICopyFileArea> copyFileAreas = cfaMgr
                                        .getCopyFileAreasForConfiguration(
                                                configuration,
                                                childMonitor.newChild(1));

                                interestingCopyFileAreas.addAll(copyFileAreas);
                                
                                RepoIdConnectionComponentTriple toUnload = new RepoIdConnectionComponentTriple(configuration.getRepositoryId(), configuration.getConnectionHandle(), configuration.getComponentHandle());
                                // A component listed twice replaces its earlier entry, so it is
                                // unloaded once.
                                componentsToUnload.put(toUnload, copyFileAreas);

                                // This count drives the unload progress. A copy file area that
                                // several components share is counted once for each of them.
                                numCopyFileAreas += copyFileAreas.size();
                            }

                            for (ICopyFileArea cfa : interestingCopyFileAreas) {
                                
                                /* Go through all shares. Get the configuration for this share and check if it 
                                 * is affected. Our cfa might also contain sharing relationships to other
                                 * components that are not affected.
                                 */
                                Collection<IShare> shares = cfa.allShares();
                                for (IShare share : shares) {
                                    ISharingDescriptor descriptor = share.getSharingDescriptor();
                                    // A triple is built so that lookups in the affected set and in
                                    // shareablesToUnshare match by repository, connection and
                                    // component. The same type is used as the key in
                                    // getAffectedConfigurations.
                                    RepoIdConnectionComponentTriple configuration = new RepoIdConnectionComponentTriple(descriptor.getRepositoryId(), 
                                                                                                                        descriptor.getConnectionHandle(), 
                                                                                                                        descriptor.getComponent());
                                    
                                    if (affected.contains(configuration)) {
                                        Shareable shareable = (Shareable) share.getShareable();
                                        // A shareable that was requested both directly and through
                                        // its component can end up in the list twice.
                                        if (shareablesToUnshare.containsKey(configuration)) {
                                            shareablesToUnshare.get(configuration).add(shareable);
                                        } else {
                                            List<Shareable> shareables = new ArrayList<Shareable>();
                                            shareables.add(shareable);
                                            shareablesToUnshare.put(configuration, shareables);
                                        }
                                    }
                                }
                            }
                        }
                        // Pending changes are checked in or dismissed before any share is removed,
                        // so unshare never drops changes the user has not seen.
                        checkinPendingChanges(affected, unshareDilemmaHandler, progress.newChild(10));
                        
                        for (List<Shareable> shareablesList : shareablesToUnshare.values()) {
                            totalNumberOfSharablesToUnshare += shareablesList.size();
                        }

                        for (Map.Entry<IConfigurationDescriptor, List<Shareable>> entry : shareablesToUnshare.entrySet()) {
                            // The sort order puts nested shareables before their parents within
                            // each configuration.
                            Collections.sort(entry.getValue(), comparator);
                        }
                        
                        int i = 1;
                        boolean unsetWorkspaceComponentState = false; // Indicates if there are any failures while performing the unshare/unload operation.
                        // Failures for individual shareables are collected rather than thrown. The
                        // error count before this phase is what shows in the finally whether any
                        // occurred.
                        int errorsBeforeSandboxChanges = getErrors().length; //Number of errors that have occurred in the unshare operation so far.
                        // This stays non-null only if an exception escapes while this
                        // configuration's shareables are being processed. The update step then
                        // marks it as failed too.
                        IConfigurationDescriptor configurationBeingProcessedForUnshare = null; //The configuration currently being processed for the unshare operation, if any
                        Set<IConfigurationDescriptor> configurationHavingFailedUnshares = new HashSet<IConfigurationDescriptor>(); //The constituent components where there has been an issue during unshare.
                        
                        /* During the unshare operation, for a particular sandbox that is being changed, which constituent components
                         * have had their workspace component state as UNKNOWN in the metadata.*/
                        Map<IConfigurationDescriptor, Set<ILocation>> configurationsWithWCStateSetToUnknown = new HashMap<IConfigurationDescriptor, Set<ILocation>>();
                        
                        /*
                         * Map that has the CFA root as the key and the collection of all loaded configurations for that
                         * CFA as its corresponding value. It is filled lazily while workspace component states are
                         * set to UNKNOWN, and shared between the unshare and the unload steps.
                         */
                        Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations = new HashMap<ILocation, Collection<LoadedConfigurationDescriptor>>();
                        
                        childMonitor = progress.newChild(deleteContent? 30 : 60);
                        // There is one tick per configuration, plus one for the possible state
                        // update in the finally.
                        childMonitor.setWorkRemaining(shareablesToUnshare.keySet().size() + 1);
                        try
                        {
                            for (IConfigurationDescriptor configuration : shareablesToUnshare.keySet()) {
                                SubMonitor childSubMonitor = childMonitor.newChild(1);
                                childSubMonitor.setWorkRemaining(shareablesToUnshare.get(configuration).size());
                                configurationBeingProcessedForUnshare = configuration;
                                for (final Shareable shareable : shareablesToUnshare.get(configuration)) {
                                    if (childMonitor.isCanceled()) {
                                        throw new OperationCanceledException();
                                    }
                                    
                                    try {
                                        childMonitor.subTask(NLS.bind(
                                                Messages.UnshareProjectsOperation_ProgressMessage,
                                                shareable.getLocalPath(),
                                                i,
                                                totalNumberOfSharablesToUnshare));
                                        shareable.unshare(childSubMonitor.newChild(1));
                                        // The copy file area of each unshared shareable is added
                                        // so that it is also checked for emptiness below.
                                        interestingCopyFileAreas.add(cfaMgr.getCopyFileAreaForPath(shareable.getCopyFileAreaRoot()));
                                    } catch (FileSystemException e) {
                                        configurationHavingFailedUnshares.add(configuration);
                                        collectStatus(FileSystemStatusUtil.getStatusFor(e));
                                    }
                                    i++;
                                }
                                configurationBeingProcessedForUnshare = null;
                            }
                            childMonitor.subTask(""); //$NON-NLS-1$
                        } catch (Exception e) {
                            unsetWorkspaceComponentState = true;
                            throw e;
                        } finally {
                            // Escaping exceptions and collected errors both lead to the same
                            // UNKNOWN marking. When there are none, the spare tick is used up.
                            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                                /* We reach here if there are any failures during the unshares. In that scenario, we update
                                 * the workspace component state of all the components where there was a failure, to UNKNOWN.
                                */
                                traceIfEnabled("UnshareOperation#execute: There were errors while performing unshare operation. Set the workspace component state of all the components where the operation failed to UNKNOWN, in the metadata."); //$NON-NLS-1$
                                updateWorkspaceComponentStateToUnknownForUnshare(configurationsWithWCStateSetToUnknown, configurationBeingProcessedForUnshare, configurationHavingFailedUnshares, cfaRootToLoadedComponentConfigurations, childMonitor.newChild(1));
                            } else {
                                childMonitor.worked(1);
                            }
                        }

                        // unload the components
                        unsetWorkspaceComponentState = false; // Reset the flag
                        // The error count is read again so that only failures from the unload
                        // phase set off the second update.
                        errorsBeforeSandboxChanges = getErrors().length;
                        IConfigurationDescriptor configurationBeingProcessedForUnload = null;
                        Set<IConfigurationDescriptor> configurationHavingFailedUnloads = new HashSet<IConfigurationDescriptor>();
                        
                        childMonitor = progress.newChild(10);
                        // There is one tick per copy file area, plus one for updating the
                        // workspace component states if there is any failure.
                        childMonitor.setWorkRemaining(numCopyFileAreas + 1); /* One work per CFA, plus one work for updating
                                                                                  the workspace component states if there is
                                                                                  any failure. */

                        try {
                            for (Map.Entry<RepoIdConnectionComponentTriple, Collection<ICopyFileArea>> entry : componentsToUnload.entrySet()) {
                                RepoIdConnectionComponentTriple descriptor = entry.getKey();
                                configurationBeingProcessedForUnload = descriptor;
                                for (final ICopyFileArea cfa : entry.getValue()) {

                                    try {
                                        ((CopyFileAreaStore) cfa).componentUnloaded(descriptor.getComponentHandle(),
                                                descriptor.getConnectionHandle(), childMonitor.newChild(1));
                                    } catch (FileSystemException e) {
                                        configurationHavingFailedUnloads.add(descriptor);
                                        collectStatus(FileSystemStatusUtil.getStatusFor(e));
                                    }
                                }
                                configurationBeingProcessedForUnload = null;
                            }
                        } catch (Exception e) {
                            unsetWorkspaceComponentState = true;
                            throw e;
                        } finally {
                            if (unsetWorkspaceComponentState || getErrors().length > errorsBeforeSandboxChanges) {
                                /* We reach here if there are any failures in the component unloads. In that scenario, we update
                                 * the workspace component state of all the components where there was a failure, to UNKNOWN.
                                 */
                                traceIfEnabled("UnshareOperation#execute: There were errors while performing unload. Set the workspace component state of all the components where the unload failed to UNKNOWN, in the metadata."); //$NON-NLS-1$
                                updateWorkspaceComponentStateToUnknownForUnload(configurationsWithWCStateSetToUnknown, componentsToUnload, configurationBeingProcessedForUnload, configurationHavingFailedUnloads, cfaRootToLoadedComponentConfigurations, childMonitor.newChild(1));
                            } else {
                                childMonitor.worked(1);
                            }
                        }

                        // The emptiness check is done while still holding the lock, after both
                        // unshare and unload.
                        for(ICopyFileArea cfa : interestingCopyFileAreas) {
                            if (cfa.allShares().isEmpty()) {
                                // The areas are keyed by root, so an area reached more than once
                                // gives a single sandbox.
                                emptyCFAs.put(cfa.getRoot(), new Sandbox(cfa));
                            }
                        }

                        if (!emptyCFAs.isEmpty()) {
                            // Only answer 0 (remove) and answer 1 (cancel) are acted on below. Any
                            // other answer leaves the empty sandboxes registered.
                            direction = unshareDilemmaHandler.emptySandbox(Collections.unmodifiableCollection(emptyCFAs.values()));
                        }
                    } finally {
                        cfaLock.release(progress.newChild(1));
                    }
                    
                    SubMonitor childMonitor = progress.newChild(10);
                    if (!emptyCFAs.isEmpty() && direction == 0) {
                        // The work is two ticks per sandbox (share check and deregister), plus one
                        // for the lock and one for its release.
                        childMonitor.setWorkRemaining(emptyCFAs.size()*2 + 2);
                        ICopyFileAreaLockRequest removCFAlockRequest = cfaMgr.lockRequestFactory().getLockRequestForRemoval(emptyCFAs.keySet());
                        ICopyFileAreasLock removeCFALock = cfaMgr.lock(Collections.singleton(removCFAlockRequest), childMonitor.newChild(1));
                        try {
                            for (ISandbox sandbox : emptyCFAs.values()) {
                                // The shares are counted again under the removal lock, and only
                                // sandboxes that are still empty are deregistered.
                                if (sandbox != null && (sandbox.allShares(childMonitor.newChild(1))).length == 0) {
                                    SharingManager.getInstance().deregister(sandbox, true, childMonitor.newChild(1));
                                }
                            }
                        } finally {
                            removeCFALock.release(childMonitor.newChild(1));
                        }
                    } else if (direction == 1) {
                        // Cancelling here happens after the unshare and unload have already been
                        // done and the lock released. Only the removal and the content deletion
                        // are skipped.
                        throw new OperationCanceledException();
                    }
                } catch (TeamRepositoryException e) {
                    // TeamRepositoryException is wrapped because IRunnableWithProgress.run may
                    // only throw InvocationTargetException or InterruptedException.
                    throw new InvocationTargetException(e);
                }

                // Content is deleted only after the unshare, the unload and the sandbox removal
                // are finished.
                if (deleteContent) {
                    // now that we unloaded everything, lets go ahead and delete
                    // all the content

                    SubMonitor childMonitor = progress.newChild(30);
                    childMonitor.setWorkRemaining(totalNumberOfSharablesToUnshare);
                    int i = 1;
                    for (IConfigurationDescriptor configuration : shareablesToUnshare.keySet()) {
                        for (final Shareable shareable : shareablesToUnshare.get(configuration)) {
                            childMonitor.subTask(NLS.bind(
                                    Messages.UnshareProjectsOperation_ProgressMessage,
                                    shareable.getLocalPath(),
                                    i,
                                    totalNumberOfSharablesToUnshare));
                            try {
                                // The deletion runs as a silent change. A failure from one
                                // shareable is collected and the loop goes on to the next.
                                SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
                                    @Override
                                    public void run() throws FileSystemException {
                                        shareable.getFileStorage().delete(childMonitor.newChild(1));
                                    }
                                });
                            } catch (TeamRepositoryException e) {
                                collectStatus(FileSystemStatusUtil.getStatusFor(e));
                            }
                            // Cancellation is checked after each deletion, so the shareable
                            // currently being deleted is always finished first.
                            if (childMonitor.isCanceled())
                                throw new OperationCanceledException();
                            i++;
                        }
                    }
                }
                progress.done();
			}
		};

		runWithinFileSystemLock(workspaceOp, Messages.UnshareProjectsOperation_0, monitor);
	}
	
	private Set<IConfigurationDescriptor> getAffectedConfigurations() {
	    // The map is replaced on every run, so requests are not counted twice when execute runs
	    // again.
	    shareablesToUnshare = new HashMap<IConfigurationDescriptor, List<Shareable>>();
		HashSet<IConfigurationDescriptor> configurations = new HashSet<IConfigurationDescriptor>();
		if (configurationsToUnshare != null) {
			for (IConfigurationDescriptor configurationToUnshare : configurationsToUnshare) {
				configurations.add(new RepoIdConnectionComponentTriple(configurationToUnshare.getRepositoryId(), configurationToUnshare.getConnectionHandle(),
						configurationToUnshare.getComponentHandle()));
			}
		}
		if (sharesToUnshare != null) {
			for (IShare share : sharesToUnshare) {
				ISharingDescriptor descriptor = share.getSharingDescriptor();
				IConfigurationDescriptor configuration = new RepoIdConnectionComponentTriple(descriptor
						.getRepositoryId(), descriptor.getConnectionHandle(), descriptor
						.getComponent());
				configurations.add(configuration);
				Shareable shareable = (Shareable) share.getShareable();
				if (shareablesToUnshare.containsKey(configuration)) {
				    shareablesToUnshare.get(configuration).add(shareable);
				} else {
					List<Shareable> shareables = new ArrayList<Shareable>();
					shareables.add(shareable);
					shareablesToUnshare.put(configuration, shareables);
				}
			}
		}
		return configurations;
	}

    /**
     * Adds the shareables of all shares in the affected sandboxes to the given refresher.
     */
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<IConfigurationDescriptor>> affectedAreas, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {

        SubMonitor monitor = SubMonitor.convert(
                progress, Messages.CreateBaselineOperation_REFRESHING_LOCAL_FILESYSTEM, affectedAreas.size());
        for (Map.Entry<ISandbox, Set<IConfigurationDescriptor>> entry : affectedAreas.entrySet()) {
            // The same monitor is passed to every sandbox, and no per-area tick is ever consumed.
            for (IShare share : entry.getKey().allShares(monitor)) {
                refresher.addToRefresh(share.getShareable());
            }
        }
    }
    
    /**
     * Get a sandbox for each CFA that is affected by the given configs and store
     * it with the involved configurations
     * 
     * @param affectedConfigurations
     * @param progress
     * @return a map from sandboxes to the affected configurations loaded in them
     * @throws FileSystemException
     */
    protected final Map<ISandbox, Set<IConfigurationDescriptor>> getCopyFileAreasAffected(Set<IConfigurationDescriptor> affectedConfigurations, IProgressMonitor progress) throws FileSystemException {
        // Sandbox wrappers for the same copy file area are expected to be equal. Otherwise each
        // configuration would get its own entry.
        Map<ISandbox, Set<IConfigurationDescriptor>> result = new HashMap<>();
        SubMonitor monitor = SubMonitor.convert(progress, affectedConfigurations.size());
        ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
        for (IConfigurationDescriptor configuration : affectedConfigurations) {
            Collection<ICopyFileArea> copyFileAreas = copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1));
            for (ICopyFileArea cfa : copyFileAreas) {
                ISandbox sandbox = new Sandbox(cfa);
                // This map is raw-typed, so entries are not checked by the compiler.
                Set configurations = result.get(sandbox);
                if (configurations == null) {
                    configurations = new HashSet();
                    result.put(sandbox, configurations);
                }
                configurations.add(configuration);
            }
        }
        return result;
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
	
	/**
	 * Updates the workspace component state to UNKNOWN, for all the constituent components where there has been an issue 
	 * during unshare of projects.
	 * 
	 * @param configurationsWithWCStateSetToUnknown The constituent components that have had their workspace component state
	 * 			set to UNKNOWN in the metadata. This map is updated in the method to add the constituent component having issues
	 * 			during unshare.
	 * @param configurationBeingProcessedForUnshare The component processed for unshare when the operation hit an exception, if any.
	 * 			configurationHavingFailedUnshares is updated with this component.
	 * @param configurationHavingFailedUnshares The set to which all the components where there has been an issue		
	 * 			during unshare have been added. Note that configurationBeingProcessedForUnshare is added to this set.
	 * @param cfaRootToLoadedComponentConfigurations A map used for caching all the loaded configurations of all sandboxes.
	 * @param monitor
	 * 
	 * @throws FileSystemException
	 */
	private void updateWorkspaceComponentStateToUnknownForUnshare(
			Map<IConfigurationDescriptor, Set<ILocation>> configurationsWithWCStateSetToUnknown,
			IConfigurationDescriptor configurationBeingProcessedForUnshare,
			Set<IConfigurationDescriptor> configurationHavingFailedUnshares,
			Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations,
			IProgressMonitor monitor)
			throws FileSystemException {
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnshare: Start."); //$NON-NLS-1$

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// This covers the configuration whose processing was cut short by an exception. Its
		// shareables may be only partly unshared.
		if (configurationBeingProcessedForUnshare != null) {
			configurationHavingFailedUnshares.add(configurationBeingProcessedForUnshare);
		}

		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnshare: Start setting the workspace component state to UNKNOWN, of all the components that had issues during unshare of projects."); //$NON-NLS-1$

		SubMonitor subProgress = progress.newChild(100);
		subProgress.setWorkRemaining(configurationHavingFailedUnshares.size());
		/*
		 * Update the workspace component state to UNKNOWN, of all the constituent components that had
		 * issues during unshare.
		 */
		for (IConfigurationDescriptor configuration : configurationHavingFailedUnshares) {
			UUID componentId = configuration.getComponentHandle().getItemId();
			UUID workspaceId = configuration.getConnectionHandle().getItemId();
			
			/*
			 * Collect the CFA roots of all the shareables of this configuration.
			 */
			Set<ILocation> cfaRootsOfProjectsBeingUnShared = new HashSet<ILocation>();
			// The configuration comes from the shareablesToUnshare keys, so it always has a list
			// here.
			for (Shareable shareable : shareablesToUnshare.get(configuration)) {
				cfaRootsOfProjectsBeingUnShared.add(shareable.getSandbox().getRoot());
			}
			
			SubMonitor subSubProgress = subProgress.newChild(1);
			subSubProgress.setWorkRemaining(cfaRootsOfProjectsBeingUnShared.size());
			for (ILocation cfaRoot : cfaRootsOfProjectsBeingUnShared) {
				// The roots marked here are recorded so that the unload step does not mark the
				// same component in the same sandbox twice.
				if (configurationsWithWCStateSetToUnknown.containsKey(configuration)) {
					configurationsWithWCStateSetToUnknown.get(configuration).add(cfaRoot);
				} else {
					Set<ILocation> cfaRootList = new HashSet<ILocation>();
					cfaRootList.add(cfaRoot);
					configurationsWithWCStateSetToUnknown.put(configuration, cfaRootList);
				}
				updateWorkspaceComponentStateToUnknown(cfaRoot, componentId, workspaceId, cfaRootToLoadedComponentConfigurations, subSubProgress.newChild(1));
			}
		}
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnshare: Done setting the workspace component state to UNKNOWN, of all the components that had issues during unshare of projects."); //$NON-NLS-1$
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnshare: End."); //$NON-NLS-1$
	}
	
	/**
	 * Updates the workspace component state to UNKNOWN, for all the constituent components that had failed to unload.
	 * 
	 * @param configurationsWithWCStateSetToUnknown The constituent components that have had their workspace component state
	 * 			set to UNKNOWN in the metadata. CFA roots listed here for a component are skipped.
	 * @param componentsToUnload The constituent components to be unloaded.
	 * @param configurationBeingProcessedForUnload The component processed for unload when the operation hit an exception,
	 * 			if any. configurationHavingFailedUnloads is updated with this component.
	 * @param configurationHavingFailedUnloads The set to which all the components that had failed to unload
	 * 			have been added. Note that configurationBeingProcessedForUnload is added to this set.
	 * @param cfaRootToLoadedComponentConfigurations A map used for caching all the loaded configurations of all sandboxes.
	 * @param monitor
	 * 
	 * @throws FileSystemException
	 */
	private void updateWorkspaceComponentStateToUnknownForUnload(
			Map<IConfigurationDescriptor, Set<ILocation>> configurationsWithWCStateSetToUnknown,
			HashMap<RepoIdConnectionComponentTriple, Collection<ICopyFileArea>> componentsToUnload,
			IConfigurationDescriptor configurationBeingProcessedForUnload,
			Set<IConfigurationDescriptor> configurationHavingFailedUnloads,
			Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations,
			IProgressMonitor monitor)
			throws FileSystemException {
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnload: Start."); //$NON-NLS-1$

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		if (configurationBeingProcessedForUnload != null) {
			configurationHavingFailedUnloads.add(configurationBeingProcessedForUnload);
		}

		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnload: Start setting the workspace component state to UNKNOWN, of all the components that had failed to unload."); //$NON-NLS-1$

		SubMonitor subProgressForUnload = progress.newChild(100);
		subProgressForUnload.setWorkRemaining(configurationHavingFailedUnloads.size());
		/*
		 * Update the workspace component state to UNKNOWN, of all the constituent components that had
		 * failed to unload, skipping CFA roots already handled during unshare.
		 */
		for (IConfigurationDescriptor configuration : configurationHavingFailedUnloads) {
			UUID componentId = configuration.getComponentHandle().getItemId();
			UUID workspaceId = configuration.getConnectionHandle().getItemId();
			// This is null when the unshare step did not mark this configuration anywhere.
			Set<ILocation> cfaRootsAlreadyProcessed = configurationsWithWCStateSetToUnknown
					.get(configuration);
			SubMonitor subSubProgress = subProgressForUnload.newChild(1);
			// This assumes every failed unload configuration is a key of componentsToUnload. The
			// keys recorded during the unload loop come from that map.
			subSubProgress.setWorkRemaining(componentsToUnload.get(configuration).size());
			for (ICopyFileArea cfa : componentsToUnload.get(configuration)) {
				ILocation cfaRoot = cfa.getRoot();
				if (cfaRootsAlreadyProcessed == null || !cfaRootsAlreadyProcessed.contains(cfaRoot)) {
					updateWorkspaceComponentStateToUnknown(cfaRoot, componentId, workspaceId, cfaRootToLoadedComponentConfigurations, subSubProgress.newChild(1));
				} else {
					subSubProgress.worked(1);
				}
			}
		}
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnload: Done setting the workspace component state to UNKNOWN, of all the components that had failed to unload."); //$NON-NLS-1$
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknownForUnload: End."); //$NON-NLS-1$
	}
	
	/**
	 * 1. Populate the map (if not already populated) with the collection of loaded configurations
	 * for the given CFA if it is not already present.
	 * 2. Retrieve the loaded configuration for the particular 
	 * (component, workspace) pair and update its workspace component state to
	 * UNKNOWN in the metadata. If this loaded configuration is not fetched, we do nothing here.
	 * 
	 * @param cfaRoot
	 * @param componentId
	 * @param workspaceId
	 * @param cfaRootToLoadedComponentConfigurations
	 * 			Map that is used to cache the already fetched loaded configurations for the CFA
	 * 			of interest, if not already present.
	 * @param monitor
	 * 
	 * @throws FileSystemException
	 */
	private void updateWorkspaceComponentStateToUnknown(ILocation cfaRoot, UUID componentId, UUID workspaceId, Map<ILocation, Collection<LoadedConfigurationDescriptor>> cfaRootToLoadedComponentConfigurations, IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		traceIfEnabled(NLS.bind("UnshareOperation#updateWorkspaceComponentStateToUnknown: Processing the sandbox at location: \"{0}\".", cfaRoot)); //$NON-NLS-1$
		traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknown: Fetching all the loaded configuration descriptors for the sandbox."); //$NON-NLS-1$
		
		/*
		 * Populate cfaRootToLoadedComponentConfigurations, if it is not already present.
		 * This call will populate the above mentioned map if it is not already present.
		 */
		Collection<LoadedConfigurationDescriptor> allLoadedComponentConfigurations = SharingManager.getInstance().allLoadedConfigurations(cfaRoot, cfaRootToLoadedComponentConfigurations, progress.newChild(50));
		
		traceIfEnabled(NLS.bind("UnshareOperation#updateWorkspaceComponentStateToUnknown: Retrieving the loaded configuration descriptor for the component with itemId \"{0}\".", componentId.getUuidValue())); //$NON-NLS-1$
		
		LoadedConfigurationDescriptor loadedComponentConfiguration = 
				CopyFileAreaUtil.getFilteredLoadedConfigurationForComponent(workspaceId, componentId, allLoadedComponentConfigurations);
		// A component that is no longer loaded in this sandbox is skipped, and its 50 ticks are
		// still consumed.
		if (loadedComponentConfiguration != null) {
			// Update the workspace component state of this loaded configuration to UNKNOWN
			traceIfEnabled("UnshareOperation#updateWorkspaceComponentStateToUnknown: Invoking CopyFileAreaUtil#updateWorkspaceComponentStateToUnknown()."); //$NON-NLS-1$
			CopyFileAreaUtil.updateWorkspaceComponentStateToUnknown(cfaRoot,
					Collections.singletonList(loadedComponentConfiguration), traceLog, progress.newChild(50));
		} else {
			traceIfEnabled(NLS.bind("UnshareOperation#updateWorkspaceComponentStateToUnknown: The component with itemId: \"{0}\" is not loaded, hence we do not update it's workspace component state to UNKNOWN in the metadata.", componentId.getUuidValue())); //$NON-NLS-1$
			progress.worked(50);
		}
	}
}
