/*
 * Checks pending local file system changes in as change sets on behalf of subclass operations. The
 * protected checkinPendingChanges entry runs the work directly when the caller already holds the
 * copy file area locks. Otherwise it takes those locks inside the file system lock first. The
 * private overload maps configurations to sandboxes and, when refreshBeforeRun is set, refreshes
 * disk state through the subclass's refreshLocal and a Refresher. It then collects pending changes
 * per configuration. processLocalChanges asks the dilemma handler about them and, on approval,
 * runs a checkin operation configured with the non-atomic commit settings held here.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.ICheckinOptions;
import com.ibm.team.filesystem.client.operations.IRefreshingOperation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * This operation class is for file system operations needing to check the local file system for resource changes
 * and check them in as changes, creating a new set of change sets.
 */
@SuppressWarnings("restriction")
public abstract class ChangeHistoryChangeSetsOperation extends FileSystemOperation implements IRefreshingOperation, ICheckinOptions {

	/**
	 * Turns on both the disk refresh stage and the re-traversal of shareables that already have
	 * pending changes; off unless set.
	 */
	private boolean                               refreshBeforeRun = false;
	/**
	 * Read by processLocalChanges to enable or disable non-atomic commit on the checkin operation;
	 * the upload limit below is passed only when this is true.
	 */
	protected boolean nonAtomicCommitIsAnOption = true;
    protected int nonAtomicCommitFileUploadLimit = 200;

	protected ChangeHistoryChangeSetsOperation(ChangeHistoryChangeSetsDilemmaHandler dilemmaHandler) {
		super(dilemmaHandler);
	}

	public final void setRefreshBeforeRun(boolean newValue) {
		refreshBeforeRun = newValue;
	}

	public final boolean getRefreshBeforeRun() {
		return refreshBeforeRun;
	}

	/**
	 * refreshes the local filesystem as necessary.
	 */
	protected abstract void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

	protected void checkinPendingChanges(final Set<ConfigurationFacade> affectedConfigurations, final ChangeHistoryChangeSetsDilemmaHandler problemHandler, boolean locksAcquired, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
		checkinPendingChanges(affectedConfigurations, problemHandler, locksAcquired, false, progress);
	}

	/**
	 * With locksAcquired true the caller must already hold the locks. Otherwise the runnable
	 * spends 1 of 100 progress units locking, 98 checking in and 1 releasing.
	 */
	protected void checkinPendingChanges(final Set<ConfigurationFacade> affectedConfigurations, final ChangeHistoryChangeSetsDilemmaHandler problemHandler, boolean locksAcquired, final boolean forSubcomponents, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		if (locksAcquired) {
			checkinPendingChanges(forSubcomponents, affectedConfigurations, problemHandler, monitor);
		} else {
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					SubMonitor progress = SubMonitor.convert(monitor, 100);
					ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
					try {
						// The lock covers every affected configuration and is released in the
						// finally block, even when the checkin throws.
						ICopyFileAreasLock lock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
						try {
							checkinPendingChanges(forSubcomponents, affectedConfigurations, problemHandler, progress.newChild(98));
						} finally {
							lock.release(progress.newChild(1));
						}
					} catch (FileSystemException e) {
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			};
			runWithinFileSystemLock(runnableWithProgress, Messages.ChangeHistoryChangeSetsOperation_1, monitor);
		}
	}

	/**
	 * Collects the shareables that refreshLocal asks to refresh. refreshedChanges maps sandbox to
	 * context item id to component item ids, so each sandbox, context and component triple
	 * contributes its shares only once.
	 */
	private static class Refresher implements IFilesystemRefresher {

		private List<IShareable>                fullyRefreshedComponents = new LinkedList<IShareable>();
		private Map<ISandbox, Map<UUID, Set<UUID>>> refreshedChanges         = new HashMap<ISandbox, Map<UUID, Set<UUID>>>();

		public void addToRefresh(IShareable toAdd) {
			fullyRefreshedComponents.add(toAdd);
		}

		public void addToRefresh(Collection<IShareable> toAdd) {
			fullyRefreshedComponents.addAll(toAdd);
		}

		/**
		 * Walks every sandbox but adds the shares of the given context and component only the
		 * first time that triple is seen for a sandbox.
		 */
		public void addToRefresh(Collection<ISandbox> affectedAreas, IContextHandle contextHandle, IComponentHandle component, IProgressMonitor progress) throws FileSystemException {
			SubMonitor sbMon = SubMonitor.convert(progress);
			sbMon.setWorkRemaining(affectedAreas.size());
			for (ISandbox sandbox : affectedAreas) {
				if (shouldRefreshComponent(sandbox, contextHandle, component)) {
					for (IShare share : SharingManager.getInstance().allShares(sandbox.getRoot(), contextHandle, component, sbMon.newChild(1))) {
						this.addToRefresh(share.getShareable());
					}
				}
			}
		}

		/**
		 * Creates the nested map and set on demand. Set.add returns false for a component id
		 * already present, so a repeat call for the same sandbox S, context C and component X
		 * yields false and skips the share lookup.
		 */
		private boolean shouldRefreshComponent(ISandbox sandbox, IContextHandle context, IComponentHandle component) {
			Map<UUID, Set<UUID>> refreshedContexts = refreshedChanges.get(sandbox);
			if (refreshedContexts == null) {
				refreshedContexts = new HashMap<UUID, Set<UUID>>();
				refreshedChanges.put(sandbox, refreshedContexts);
			}
			Set<UUID> refreshedComponents = refreshedContexts.get(context.getItemId());
			if (refreshedComponents == null) {
				refreshedComponents = new HashSet<UUID>();
				refreshedContexts.put(context.getItemId(), refreshedComponents);
			}
			return refreshedComponents.add(component.getItemId());
		}

	}

	/**
	 * Progress starts at 150 units; one goes to the sandbox mapping and ten to refreshLocal before
	 * the budget is reset.
	 */
	private void checkinPendingChanges(final boolean forSubcomponents, Set<ConfigurationFacade> affectedConfigurations, ChangeHistoryChangeSetsDilemmaHandler problemHandler, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		HashMap<ConfigurationFacade, Collection<ILocalChange>> checkin = new HashMap<ConfigurationFacade, Collection<ILocalChange>>();

		SubMonitor progress = SubMonitor.convert(monitor, 150);
		Map<ISandbox, Set<ConfigurationFacade>> affectedAreas = getCopyFileAreasAffected(affectedConfigurations, progress.newChild(1));
		if (getRefreshBeforeRun()) {
			progress.setTaskName(Messages.ChangeHistoryChangeSetsOperation_REFRESHING_FILESYSTEM);
			// refresh the file system under the collected shareables before reading the pending changes
			Refresher refresher = new Refresher();
			refreshLocal(refresher, affectedAreas, progress.newChild(10));
			// Only the list returned here is refreshed, not the raw collected list.
			List<IShareable> shareables = ChangeSetRefreshUtils.rationalizeRefreshTree(refresher.fullyRefreshedComponents);
			// Reserves one unit per subtree refresh, shareables.size() units for refreshChanges,
			// ten for syncing and 100 for the later steps. With 3 shareables that is 3 + 3 + 10 +
			// 100 = 116.
			progress.setWorkRemaining(110 + shareables.size() * 2);
			for (IShareable shareable : shareables) {
				((Shareable)shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, progress.newChild(1));
			}
			LocalChangeManager.getInstance().refreshChanges(shareables, progress.newChild(shareables.size()));
			// Syncs pending changes for every configuration in every sandbox after the disk
			// refresh, with one unit per sandbox split across its configurations.
			SubMonitor syncMon = progress.newChild(10);
			syncMon.setWorkRemaining(affectedAreas.size());
			for (Entry<ISandbox, Set<ConfigurationFacade>> area : affectedAreas.entrySet()) {
				SubMonitor descMon = syncMon.newChild(1);
				descMon.setWorkRemaining(area.getValue().size());
				for (ConfigurationFacade desc : area.getValue()) {
					LocalChangeManager.getInstance().syncPendingChanges(desc.getConnectionHandle(), desc.getComponentHandle(), area.getKey(), descMon.newChild(1));
				}
			}
		}

		// Resets the budget to 100: five for the collection loop below, and the rest is passed to
		// processLocalChanges.
		progress.setWorkRemaining(100);
		SubMonitor iterProgress = progress.newChild(5).setWorkRemaining(affectedAreas.size());
		for (Entry<ISandbox, Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
			ISandbox sandbox = entry.getKey();
			Set<ConfigurationFacade> configurationsForCFA = entry.getValue();
			// Two units per configuration: one for the sync and one for the optional re-traversal.
			SubMonitor subIterProgress = iterProgress.newChild(1).setWorkRemaining(configurationsForCFA.size() * 2);
			for (ConfigurationFacade descriptor : configurationsForCFA) {
				ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
				// Syncs before reading, so getPendingChanges reflects the current local change
				// state for this component in this sandbox.
				lcm.syncPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(), sandbox, subIterProgress.newChild(1));
				ILocalChange[] localChanges = lcm.getPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(), sandbox);
				// When refreshing, re-traverses the shareables behind the found changes and reads
				// the pending changes again, because the traversal can change that list. Changes
				// without a shareable are left out of the traversal.
				if (refreshBeforeRun && localChanges.length > 0) {
					List<IShareable> shareables = new ArrayList<IShareable>();
					for (ILocalChange change : localChanges) {
						IShareable shareable = change.getShareable();
						if (shareable != null) {
							shareables.add(shareable);
						}
					}
					lcm.refreshChanges(shareables, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, subIterProgress.newChild(1));
					localChanges = lcm.getPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponentHandle(), sandbox);
				}

				// Only configurations with at least one change get an entry, so an empty map means
				// nothing needs checking in.
				if (localChanges.length > 0) {
					List<ILocalChange> changes = Arrays.asList(localChanges);
					changes = Collections.unmodifiableList(changes);
					checkin.put(descriptor, changes);
				}
			}
		}

		processLocalChanges(problemHandler, checkin, forSubcomponents, progress);
		progress.done();
	}

	/**
	 * Does nothing for an empty map. The handler answer 0 checks the changes in, 1 cancels, 3
	 * continues without checking in, and any other value fails with a FileSystemException.
	 */
	protected void processLocalChanges(ChangeHistoryChangeSetsDilemmaHandler problemHandler,
			HashMap<ConfigurationFacade, Collection<ILocalChange>> checkin, boolean forSubcomponents, SubMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		if (!checkin.isEmpty()) {
			SubMonitor progress = SubMonitor.convert(monitor, 10);
			// Only the subcomponent variant of the handler receives a progress monitor.
			int result = forSubcomponents ? 
			        problemHandler.uncheckedInChangesInSubcomponents(Collections.unmodifiableMap(checkin), progress.newChild(10)) : 
			        problemHandler.uncheckedInChanges(Collections.unmodifiableMap(checkin));
			if (result == 0) {
				// Ninety units go to running the checkin, and one unit is used per configuration
				// while requesting checkins.
				progress.setWorkRemaining(90 + checkin.size() * 2);
				ICheckinOperation op = IOperationFactory.instance.getCheckinOperation(problemHandler.getCommitDilemmaHandler(), getRepositoryResolver(checkin.keySet()));
				if(nonAtomicCommitIsAnOption) {
				    op.enableNonAtomicCommit(nonAtomicCommitFileUploadLimit);
				} else {
				    op.disableNonAtomicCommit();
				}
				// Refresh is turned off on the nested checkin because this operation has already
				// refreshed and synced the changes it hands over.
				op.setRefreshBeforeRun(false);
				for (Entry<ConfigurationFacade, Collection<ILocalChange>> entry : checkin.entrySet()) {
					Collection<ILocalChange> changesToCheckin = entry.getValue();
					ILocalChange[] changes = changesToCheckin.toArray(new ILocalChange[changesToCheckin.size()]);
					// Skips empty collections, which a caller of this protected method could pass,
					// so no checkin is requested with zero changes.
					if (!changesToCheckin.isEmpty()) {
						op.requestCheckin(changes, null, "", progress.newChild(1)); //$NON-NLS-1$
					}
				}
				disableVerifyInSync(op);
				op.run(progress.newChild(90));
			} else if (result == 1) {
				throw new OperationCanceledException();
			} else if (result != 3) {
				throw new FileSystemException(Messages.ChangeHistoryChangeSetsOperation_0);
			}
		}
	}

	/**
	 * Builds a map from repository id to team repository. Configurations whose lookup throws or
	 * returns null are left out, so the resolver returns null for their ids. The resolver ignores
	 * the uri argument and looks up by id alone.
	 */
	private IRepositoryResolver getRepositoryResolver(Set<ConfigurationFacade> configurations) {
		final Map<UUID, ITeamRepository> repos = new HashMap<UUID, ITeamRepository>();
		for (ConfigurationFacade configuration : configurations) {
			ITeamRepository teamRepository = null;
			try {
				teamRepository = configuration.getTeamRepository();
			} catch (TeamRepositoryException e) {
				// can ignore
			}
			if (teamRepository !=null) {
				repos.put(configuration.getRepositoryId(), teamRepository);
			}
		}
		return new IRepositoryResolver() {
			public ITeamRepository getRepoFor(String uri, UUID id) throws TeamRepositoryException {
				return repos.get(id);
			}
		};
	}

	/**
	 * Inverts configuration to copy file areas into sandbox to configurations. Grouping relies on
	 * Sandbox equality in the HashMap, so two configurations sharing a copy file area land in the
	 * same set.
	 */
	protected final Map<ISandbox, Set<ConfigurationFacade>> getCopyFileAreasAffected(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor progress) throws FileSystemException {
		Map<ISandbox, Set<ConfigurationFacade>> result = new HashMap<ISandbox, Set<ConfigurationFacade>>();
		SubMonitor monitor = SubMonitor.convert(progress, affectedConfigurations.size());
		ICopyFileAreaManager copyFileAreaManager = ICopyFileAreaManager.instance;
		for (ConfigurationFacade configuration : affectedConfigurations) {
			Collection<ICopyFileArea> copyFileAreas = copyFileAreaManager.getCopyFileAreasForConfiguration(configuration, monitor.newChild(1));
			for (ICopyFileArea cfa : copyFileAreas) {
				ISandbox sandbox = new Sandbox(cfa);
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

    /**
     * Both setters only change fields that processLocalChanges reads when it builds the checkin
     * operation.
     */
    public void disableNonAtomicCommit() {
        this.nonAtomicCommitIsAnOption = false;
    }

    public void enableNonAtomicCommit(int numberUploads) {
        this.nonAtomicCommitIsAnOption = true;
        this.nonAtomicCommitFileUploadLimit = numberUploads;
    }
}
