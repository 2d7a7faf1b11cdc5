/*
 * Replaces local shareables with their state in the repository, or removes them from disk when
 * there is nothing remote to load. execute first sorts the shareables: those with a share and a
 * remote handle are grouped by repository and then by configuration for reloading, and the rest
 * are marked for deletion. It then takes a workspace write lock over every affected configuration,
 * and inside the file system lock takes copy file area locks per sandbox before calling replace.
 * replace reloads each group through a load mutator, then deletes the marked shareables into a
 * backup shed. Locks are released in finally blocks, innermost first.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.filesystem.client.internal.load.LoadLocation;
import com.ibm.team.filesystem.client.internal.load.LockAndLoadFileVisitor;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.RepoIdConnectionComponentTriple;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.ReplaceDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The collection, depth and handler are fixed at construction, and each execute run rebuilds its
 * grouping from them.
 */
public class ReplaceWithRepositoryOperation extends FileSystemOperation {

    /**
     * The depth flag indicated that we should consider a complete tree when
     * replacing.
     */
    public static final int DEPTH_INFINITY = -1;

	/**
	 * Its size sets the progress scale in both getConfigurationsAffected and replace.
	 */
	private final Collection<IShareable> shareablesToReplace;
	/**
	 * Either zero or more, or DEPTH_INFINITY; the constructor rejects any other negative value.
	 */
	private final int depth;
	/**
	 * Never null after construction; it drives in-sync verification, the load mutators and the
	 * backup handler of the shed.
	 */
	private ReplaceDilemmaHandler problemHandler;
	/**
	 * Consulted only while grouping, to turn a sharing descriptor's repository id into an
	 * ITeamRepository.
	 */
	private final IRepositoryResolver resolver;

	public ReplaceWithRepositoryOperation(Collection<IShareable> shareablesToReplace, IRepositoryResolver resolver, int depth, ReplaceDilemmaHandler problemHandler) {
		// The same default substitution is applied to the superclass and to the field, so both
		// always see the same non-null handler.
		super(problemHandler == null ? ReplaceDilemmaHandler.getDefault() : problemHandler);
		this.problemHandler = problemHandler == null ? ReplaceDilemmaHandler.getDefault() : problemHandler;
		if (shareablesToReplace== null) {
			throw new IllegalArgumentException("shareables must not be null"); //$NON-NLS-1$
		}
		// For example, -1 and 0 pass, while -2 throws.
		if (depth < 0 && depth != ReplaceWithRepositoryOperation.DEPTH_INFINITY) {
			throw new IllegalArgumentException("depth must be greater than 0"); //$NON-NLS-1$
		}
		this.shareablesToReplace = shareablesToReplace;
		this.resolver = resolver;
		this.depth = depth;
	}

	@Override
	protected void execute(IProgressMonitor reporter) throws FileSystemException, TeamRepositoryException {
		// 100 ticks: 1 for grouping, 1 for the workspace lock and 98 for the locked run.
		SubMonitor progress = SubMonitor.convert(reporter, 100);

		Map<ITeamRepository, Map<ConfigurationFacade, List<IShareable>>> toReload = new HashMap<ITeamRepository, Map<ConfigurationFacade, List<IShareable>>>();
		List<IShareable> toDelete = new ArrayList<IShareable>();
		Set<RepoIdConnectionComponentTriple> affectedConfigurations = new HashSet<RepoIdConnectionComponentTriple>();
		Map<ISandbox, Set<RepoIdConnectionComponentTriple>> affectedSandboxes = new HashMap<ISandbox, Set<RepoIdConnectionComponentTriple>>();
		// Must run before any lock is taken, because the lock sets are built from the
		// configurations it collects.
		getConfigurationsAffected(affectedConfigurations, affectedSandboxes, toReload, toDelete, progress.newChild(1));

		// Released in the finally below, even if the file system run throws.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, progress.newChild(1));
		try {
			IRunnableWithProgress workspaceOp = new IRunnableWithProgress() {
	            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	                try {
	                    SubMonitor progress = SubMonitor.convert(monitor, 100);
	                    ICopyFileAreaManager cfaManager = ICopyFileAreaManager.instance;
	                    ICopyFileAreaManager.ICopyFileAreaLockRequestFactory lockFactory =
	                        cfaManager.lockRequestFactory();
	                    List<ICopyFileAreaLockRequest> lockRequests =
	                        new ArrayList<ICopyFileAreaLockRequest>();
	                    // One non-recursive lock request per sandbox root, covering only the
	                    // configurations of shareables in that sandbox.
	                    for (Entry<ISandbox, Set<RepoIdConnectionComponentTriple>> entry : affectedSandboxes.entrySet()) {
	                        ISandbox sandbox = entry.getKey();
	                        Set<RepoIdConnectionComponentTriple> configurationsToLock = entry.getValue();
	                        lockRequests.add(lockFactory.getLockRequest(
	                            sandbox.getRoot(), configurationsToLock, /* recursive */ false));
	                    }
	                    ICopyFileAreasLock cfaLock =
	                        cfaManager.lock(lockRequests, progress.newChild(1));
	                    try {
	                        // replace runs only while the copy file area locks are held, and the
	                        // finally releases them even on failure or cancellation.
	                        replace(toReload, toDelete, progress.newChild(98));
	                    } finally {
	                        cfaLock.release(progress.newChild(1));
	                    }
	                } catch (FileSystemException e) {
	                    throw new InvocationTargetException(e);
	                } catch (TeamRepositoryException e) {
	                    throw new InvocationTargetException(e);
	                }
	            }
	        };
			runWithinFileSystemLock(workspaceOp, Messages.ReplaceWithRepositoryOperation_0, progress.newChild(98));
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
		}
	}

	private void getConfigurationsAffected(Set<RepoIdConnectionComponentTriple> affectedConfigurations, Map<ISandbox, Set<RepoIdConnectionComponentTriple>> affectedSandboxes, Map<ITeamRepository, Map<ConfigurationFacade, List<IShareable>>> toReload, List<IShareable> toDelete, IProgressMonitor progress) throws FileSystemException {
		// Two ticks per shareable, one for getShare and one for getRemote; getRemote is skipped
		// when there is no share.
		SubMonitor monitor = SubMonitor.convert(progress, shareablesToReplace.size() * 2);
		for (IShareable shareable : shareablesToReplace) {
			boolean needsToBeLoaded = false;
			// should have repository and connection info, and if that is the case we must have a versionable handle
			IShare share = shareable.getShare(monitor.newChild(1));
			// A shareable with no share is never grouped for reload, so it falls through to
			// toDelete.
			if (share != null) {
				ISharingDescriptor descriptor = share.getSharingDescriptor();
				RepoIdConnectionComponentTriple configurationDescriptor =
				    new RepoIdConnectionComponentTriple(
				        descriptor.getRepositoryId(),
				        descriptor.getConnectionHandle(),
				        descriptor.getComponent());
				// The configuration is recorded even when the remote handle turns out to be null,
				// so shareables about to be deleted are still covered by the locks.
				affectedConfigurations.add(configurationDescriptor);
				Set<RepoIdConnectionComponentTriple> configurations = affectedSandboxes.get(shareable.getSandbox());
				if (configurations == null) {
				    configurations = new HashSet<RepoIdConnectionComponentTriple>();
				    affectedSandboxes.put(shareable.getSandbox(), configurations);
				}
				configurations.add(configurationDescriptor);
				IVersionableHandle remoteHandle = shareable.getRemote(monitor.newChild(1));
	        	// A null remote handle means nothing to reload, so the shareable is deleted
	        	// instead.
	        	if (remoteHandle != null) {
	        		ITeamRepository repo;
					try {
						// A lookup failure aborts the whole grouping with a message naming the
						// local path and the connection name.
						repo = resolver.getRepoFor(null, descriptor.getRepositoryId());
					} catch (TeamRepositoryException e) {
						throw new FileSystemException(NLS.bind(Messages.ReplaceWithRepositoryOperation_1, shareable.getLocalPath(), descriptor.getConnectionName()));
					}
        			needsToBeLoaded = true;
					// Two-level grouping: repository first, then ConfigurationFacade, each level
					// created lazily on first use.
					Map<ConfigurationFacade, List<IShareable>> toReloadByRepo = toReload.get(repo);
					ConfigurationFacade configuration = new ConfigurationFacade(repo, descriptor.getConnectionHandle(), descriptor.getComponent());
					if (toReloadByRepo == null) {
						toReloadByRepo = new HashMap<ConfigurationFacade, List<IShareable>>();
						toReload.put(repo, toReloadByRepo);
					}
					List<IShareable> shareables = toReloadByRepo.get(configuration);
					if (shareables == null) {
						shareables = new ArrayList<IShareable>();
						toReloadByRepo.put(configuration, shareables);
					}
					shareables.add(shareable);
	        	}
			}
			// Set only when a share, a remote handle and a repository were all found.
			if (!needsToBeLoaded) {
				toDelete.add(shareable);
			}
		}
	}

	protected void replace(Map<ITeamRepository, Map<ConfigurationFacade, List<IShareable>>> toReload, List<IShareable> toDelete, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		monitor.subTask(Messages.ReplaceWithRepositoryOperation_ProgressMessage);
		int numShareables = shareablesToReplace.size();
		// 10 ticks per shareable plus 10, so three shareables give 40 ticks.
		SubMonitor progress = SubMonitor.convert(monitor, numShareables * 10 + 10);
		int processed = 0;
		// Both collections are reused across repositories and cleared at the start of each one.
		Set<UUID> ids = new HashSet<UUID>();
		List<IComponentHandle> componentsToRetrieve = new ArrayList<IComponentHandle>();
        // One visitor instance is handed to every mutator that accepts it, across all
        // repositories.
        LoadedFileVisitor loadedFileVisitor = new LockAndLoadFileVisitor();
        for (Entry<ITeamRepository, Map<ConfigurationFacade, List<IShareable>>> toReloadEntry : toReload.entrySet()) {
        	// A fresh verify operation per repository, so it only checks that repository's shares.
        	IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler);
        	ITeamRepository repo = toReloadEntry.getKey();
        	ids.clear();
        	componentsToRetrieve.clear();
        	Map<ConfigurationFacade, List<IShareable>> toReloadByRepo = toReloadEntry.getValue();
			Iterator<Entry<ConfigurationFacade, List<IShareable>>> iToReloadByRepo = toReloadByRepo.entrySet().iterator();
    		while (iToReloadByRepo.hasNext()) {
    			Entry<ConfigurationFacade, List<IShareable>> entry = iToReloadByRepo.next();
    			ConfigurationFacade configuration = entry.getKey();
    			List<IShareable> shareables = entry.getValue();
    			IConnection connection = configuration.getConnection(progress.newChild(1));
    			// Without a connection the whole group is reported as one error and dropped; its
    			// shareables are neither reloaded nor deleted. The message names the connection
    			// when the first shareable still has a share.
    			if (connection == null) {
    				IStatus status = null;
    				IShareable shareable = shareables.get(0);
    				if (shareable != null) {
    					IShare share = shareable.getShare(progress.newChild(1));
    					if (share != null) {
    						String workspaceNameHint = share.getSharingDescriptor().getConnectionName();
        					status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ReplaceWithRepositoryOperation_2, shareables.size(), workspaceNameHint));
    					}
    				}
    				if (status == null) {
    					status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.ReplaceWithRepositoryOperation_3, shareables.size()));
    				}
					collectStatus(status);
    				// Removing through the iterator keeps the loop valid and keeps the later
    				// verify and load passes from seeing this group.
    				iToReloadByRepo.remove();
    				continue;
    			}
				for (IShareable shareable : shareables) {
					IShare share = shareable.getShare(progress.newChild(1));
					ISharingDescriptor descriptor = share.getSharingDescriptor();
					// Every share of a reachable configuration is queued for the in-sync check run
					// below.
					verifyOp.addToVerify(connection, share);
					// The id set is per repository, so each component is fetched at most
					// once from its repository.
					if (ids.add(descriptor.getComponent().getItemId())) {
						componentsToRetrieve.add(descriptor.getComponent());
					}
				}
    		}
			HashMap<UUID, IComponent> components = new HashMap<UUID, IComponent>();
			if (!componentsToRetrieve.isEmpty()) {
				// One fetch per repository; the results are keyed by item id so each shareable can
				// look up its full component.
				List<IComponent> componentsRetrieved = repo.itemManager().fetchCompleteItems(componentsToRetrieve, 0, progress.newChild(10));
				for (IComponent component : componentsRetrieved) {
					components.put(component.getItemId(), component);
				}
			}
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			// Verification is skipped when every group was dropped, when it is disabled, or when
			// the handler ignores out-of-sync shares.
			if (!toReloadByRepo.isEmpty() && verifyInSyncEnabled() && !problemHandler.willIgnoreAllSharesOutOfSync()) {
				verifyOp.run(progress.newChild(1));
			}
			if (!toReloadByRepo.isEmpty()) {
		        FileSystemServiceProxy fileSystemService = ((FileSystemManager)FileSystemCore.getFileSystemManager(repo)).getFileSystemService();
				// DEPTH_INFINITY already equals -1, so the depth passes through unchanged either
				// way.
				int retrievalDepth = depth == ReplaceWithRepositoryOperation.DEPTH_INFINITY ? -1 : depth;
				for (Map.Entry<ConfigurationFacade, List<IShareable>> entry : toReloadByRepo.entrySet()) {
	    			IConnection connection = entry.getKey().getConnection(progress.newChild(1));
    				List<IShareable> shareables = entry.getValue();
	    			for (IShareable shareable : shareables) {
	    				// Five outer ticks per shareable, split into 100: 1 share, 1 remote, 50
	    				// load tree, up to 2 for the name check and 45 for the mutator.
	    				SubMonitor iterationProgress = progress.newChild(5);
	    				iterationProgress.setWorkRemaining(100);
	    				if (monitor.isCanceled()) {
	    					throw new OperationCanceledException();
	    				}
	        			monitor.setTaskName(NLS.bind(Messages.ReplaceWithRepositoryOperation_ProgressSubTaskMessage, shareable.getLocalPath(), ++processed, numShareables));
	        			IShare share = shareable.getShare(iterationProgress.newChild(1));
	        			IComponentHandle componentHandle = share.getSharingDescriptor().getComponent();
	        			IComponent component = components.get(componentHandle.getItemId());
	        			IVersionableHandle remote = shareable.getRemote(iterationProgress.newChild(1));
			            LoadTree loadTree = fileSystemService.getFileTreeByVersionable(connection, component, new IVersionableHandle[] { remote } , retrievalDepth, true, /* filters */ null, iterationProgress.newChild(50));
			            // Inaccessible items send the shareable to the delete phase, even though
			            // any file area updates in the same tree are still applied below.
			            if (!loadTree.getInaccessible().getRequests().isEmpty()) {
			            	toDelete.add(shareable);
			            }
			            if (!loadTree.getFileAreaUpdates().isEmpty()) {
			            	// We need to detect if the share is load with another names to be able to load it in the good path at the end
	        				boolean isLoadWithAnotherName = false;
	                        if (shareable.isShare(iterationProgress.newChild(1)) && share.isLoadedWithAnotherName(iterationProgress.newChild(1))) {
	                            isLoadWithAnotherName = true;
	                        }

                            LoadLocation loadLocation = null;
                            IRelativeLocation location = shareable.getLocalPath().removeLastSegments(1);
                            String name = shareable.getLocalPath().getName();
                            // A location rejected by LoadFilter.include is skipped and neither
                            // loaded nor deleted.
                            if (LoadFilter.include(location, name)) {
	    			            loadLocation = new LoadLocation(shareable.getSandbox(), location, name, connection, component, remote, isLoadWithAnotherName);
                            }
                            if (loadLocation == null) {
                                continue;
                            }
                            HashSet<LoadLocation> itemToLoad = new HashSet<LoadLocation>();
                            itemToLoad.add(loadLocation);

	                        ILoadMutator mutator = SharingManager.getInstance().getLoadMutator(loadLocation.getSandbox(), problemHandler);
	                        ILoadFilter loadFilter;
							try {
								// An unreadable filter falls back to null, so the load proceeds
								// without one.
								loadFilter = LoadFilter.getFilter(share.getSharingDescriptor());
							} catch (IOException e) {
								loadFilter = null;
							}
							mutator.configureLoad(4, connection, component, Collections.singletonList(loadLocation), loadTree, null, loadFilter);
                            if (mutator instanceof ILoadMutator2) {
                            	ILoadMutator2 lm2 = (ILoadMutator2) mutator;
                                lm2.setLoadedFileVisitor(loadedFileVisitor);
                            }
			        		try {
                                // while we are running this, disable monitoring
			        		    SharingManager.getInstance().disableChangeMonitoring();
	            				mutator.run(iterationProgress.newChild(45));
			        		} catch (FileSystemException e) {
			        			IStatus status = FileSystemStatusUtil.getStatusFor(e);
								collectStatus(status);
			        			// An ERROR stops the remaining shareables of this configuration
			        			// only; other configurations and repositories still load, and
			        			// lower severities are recorded and skipped past.
			        			if (status.getSeverity() == IStatus.ERROR) {
			        				break;
			        			}
	    			        	// otherwise just continue
			        		} finally {
                                SharingManager.getInstance().enableChangeMonitoring();
                            }
			            }
	        		}
	    		}
			}
        }
		// Runs after every repository, covering shareables with no share, no remote handle or
		// inaccessible items.
		if (!toDelete.isEmpty()) {
			// Deleted content goes into the shed, whose backup behavior comes from the problem
			// handler.
			Shed shed = new Shed(problemHandler.getBackupDilemmaHandler());
			for (IShareable shareable : toDelete) {
				SubMonitor iterationProgress = progress.newChild(10);
				iterationProgress.setWorkRemaining(100);
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				// Casts to the Shareable implementation to reach its file storage and forget.
				IFileStorage storage = ((Shareable)shareable).getFileStorage();
				// Deleting from disk happens only if the shareable exists, but forget runs either
				// way.
				if (shareable.exists(iterationProgress.newChild(1))) {
					storage.delete(shed, iterationProgress.newChild(75));
				}
				((Shareable)shareable).forget(iterationProgress.newChild(24));
			}
		}
	}
}
