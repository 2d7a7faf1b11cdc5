package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemManager;
import com.ibm.team.filesystem.client.internal.FileSystemServiceProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ICurrentComponentInfo;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Verifies the expected file system state against the actual state
 * and outputs any errors that occurred.
 */
public class VerifySharesOperation extends FileSystemOperation implements IVerifyInSyncOperation {
	
	private boolean alreadyExecuted;
	protected final OutOfSyncDilemmaHandler verifyInSyncDilemmaHandler;

	//if true, then verify against the cached component states, else calculate the states from the file system itself.
	private boolean verifyAgainstCache; 
	
	//connections whose shares should be verified
	private HashMap<UUID, IWorkspaceConnection> connectionsToVerify;
	
	// configurations to verify
	private HashMap<ConfigurationFacade, IConnection> configurationsToVerify;
	
	//shares to be verified
	private ArrayList<IShare> sharesToVerify;
	
	//the connections corresponding to each share to be verified
	private ArrayList<IConnection> shareConnections;
	
	//A mapping of connection item ids to component item ids to sync time.
	private HashMap<UUID, HashMap<UUID, ISyncTime>> connectionComponentStates;
	
	
	/**
	 * Create an instance of this class
	 * @param verifyInSyncDilemmaHandler the handler for out of sync dilemmas
	 */
	public VerifySharesOperation(OutOfSyncDilemmaHandler verifyInSyncDilemmaHandler) {
		// A null handler is replaced with the default both for the superclass and for the field,
		// so the field is never null.
		super(verifyInSyncDilemmaHandler == null ?  OutOfSyncDilemmaHandler.getDefault() : verifyInSyncDilemmaHandler);
		this.verifyInSyncDilemmaHandler = verifyInSyncDilemmaHandler == null ? OutOfSyncDilemmaHandler.getDefault() : verifyInSyncDilemmaHandler;
		verifyAgainstCache = false;
		
		connectionsToVerify = new HashMap<UUID, IWorkspaceConnection>();
		configurationsToVerify = new HashMap<ConfigurationFacade, IConnection>();
		sharesToVerify = new ArrayList<IShare>();
		shareConnections = new ArrayList<IConnection>();
		connectionComponentStates = new HashMap<UUID, HashMap<UUID,ISyncTime>>();
		
		
	}
	
	@Override
	public void setVerifyAgainstCache(boolean verifyAgainstCache) {
		this.verifyAgainstCache = verifyAgainstCache;
	}
	
	/**
	 * Adds a workspace connection to be verified
	 * @param connection the connection to be verified
	 */
	@Override
	public void addToVerify(IWorkspaceConnection connection) {
		if (connection == null)
			throw new IllegalArgumentException();
		
		// Keyed by the workspace item id, so adding the same workspace twice keeps only the last
		// connection.
		connectionsToVerify.put(connection.getContextHandle().getItemId(), connection);
	}
	
	/**
	 * Adds a configuration in a connection to be verified
	 * @param connection the connection to be verified
	 * @param componentHandle the component whose configuration is to be verified
	 */
	@Override
	public void addToVerify(IConnection connection, IComponentHandle componentHandle) {
		if (connection == null)
			throw new IllegalArgumentException();
		
		if (componentHandle == null)
			throw new IllegalArgumentException();
		
		// Keyed by the facade, so a repeated connection and component pair replaces the earlier
		// entry.
		configurationsToVerify.put(new ConfigurationFacade(connection, componentHandle), connection);
	}
	
	@Override
	public void addToVerify(IConnection connection, Collection<IShare> shares) {
		if (shares == null)
			throw new IllegalArgumentException();
		
		if (connection == null)
			throw new IllegalArgumentException();
		
		for (IShare fShare : shares) {
			// Every share is checked as it is added, so a failure partway leaves the earlier
			// shares of the collection already added.
			if (!fShare.getSharingDescriptor().isAssociatedWithConnection(connection)) {
				throw new IllegalArgumentException();
			}
			
			shareConnections.add(connection);
			sharesToVerify.add(fShare);
		}
	}
	
	/**
	 * Adds a share to be verified
	 * @param connection the connection that the component of the share is part of
	 * @param fShare the share to be verified
	 */
	@Override
	public void addToVerify(IConnection connection, IShare fShare) {
		if (fShare == null)
			throw new IllegalArgumentException();
		
		if (connection == null)
			throw new IllegalArgumentException();
		
		if (!fShare.getSharingDescriptor().isAssociatedWithConnection(connection)) {
			throw new IllegalArgumentException();
		}

		shareConnections.add(connection);
		sharesToVerify.add(fShare);
	}
	
	/**
	 * Adds a connection to verify against the given component state summaries.
	 * @param connection the connection to verify
	 * @param expectedStates the expected states of the components in the connection
	 */
	public void addToVerifyAgainst(IConnection connection, Collection<IComponentStateSummary> expectedStates) {
		if (connection == null) {
			throw new IllegalArgumentException();
		}
		
		if (expectedStates == null) {
			throw new IllegalArgumentException();
		}
		
		// Expected states are keyed by the item id of the resolved workspace or the baseline,
		// which must match the connection handle stored in each share's sharing descriptor for
		// validShare to find them.
		IContextHandle connectionHandle;
		if (connection instanceof IWorkspaceConnection) {
			IWorkspaceConnection wsConnection = (IWorkspaceConnection) connection;
			connectionHandle = wsConnection.getResolvedWorkspace();
		} else if (connection instanceof IBaselineConnection) {
			IBaselineConnection blConnection = (IBaselineConnection) connection;
			connectionHandle = blConnection.getBaseline();
		} else {
			throw new IllegalArgumentException();
		}
		
		//make sure the states in the list aren't null
		for (IComponentStateSummary summary : expectedStates) {
			if (summary == null) {
				throw new IllegalArgumentException();
			}
		}
		
		// Calling this again for the same connection merges the new states, replacing the time of
		// any component already present.
		HashMap<UUID, ISyncTime> states = connectionComponentStates.get(connectionHandle.getItemId());
		if (states == null) {
			states = new HashMap<UUID, ISyncTime>();
			connectionComponentStates.put(connectionHandle.getItemId(), states);
		}
		
		for (IComponentStateSummary summary : expectedStates) {
			states.put(summary.getComponent().getItemId(), summary.getConfigurationTime());
		}
	}
		
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		
		// An instance runs only once; a second call fails even if the first found nothing to
		// verify.
		if(alreadyExecuted) {
			throw new IllegalStateException();
		}
		alreadyExecuted = true;
		
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		//if there isn't any shares or configurations to verify, return immediately
		if (this.sharesToVerify.isEmpty() && this.configurationsToVerify.isEmpty() && this.connectionsToVerify.isEmpty()) {
			return;
		}
		
		//acquire the flow locks necessary to verify the shares
		SubMonitor progress = SubMonitor.convert(monitor, 200);
		// The total budget is 200 ticks: 2 for flow locking, 2 for copy file area locking, 1 for
		// release, 95 for gathering and verifying, and 100 held for handling out-of-sync shares.
		Collection<ConfigurationFacade> affectedConfigurations = getAffectedConfigurationsToLock(progress.newChild(1));
		// Locks are taken in a fixed order: flow read lock first, then copy file area lock,
		// released in reverse order by the nested finally blocks; the out-of-sync handling below
		// runs only after both are released, so a reload it triggers does not run under these
		// locks.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireReadForConfigurations(affectedConfigurations, progress.newChild(1));
		//Record all of the shares which are associated with components that are out of sync
		//This will be done for a single iteration
		Map<ITeamRepository, Set<IShare>> inconsistentShares= new HashMap<ITeamRepository, Set<IShare>>();
		try {
			//Acquire the CFA locks for all of the components that we are connected to.
			//This is to ensure that reconciler will not be using the files which may
			//be being loaded from the server.
			ICopyFileAreaManager cfaMgr = ICopyFileAreaManager.instance;
			Collection<ICopyFileAreaLockRequest> locksToObtain = getCopyFileAreaLocksToObtain(progress.newChild(1));
			ICopyFileAreasLock cfaLock = cfaMgr.lock(locksToObtain, progress.newChild(1));
			
			try {
				//Get the component states that will be used to validate against.
				getComponentStatesToVerifyAgainst(progress.newChild(50));
				
				//Verify the shares
				verifyShares(inconsistentShares, progress.newChild(20));
			
				//Verify the configurations
				verifyConfigurations(inconsistentShares, progress.newChild(20));
				
				//Verify the connections
				verifyConnections(inconsistentShares, progress.newChild(5));
			} finally {
				cfaLock.release(progress.newChild(1));
			}
			
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
		}
		
		//If there were out-of-sync shares, then a possible recovery operation may be attempted
		if (!inconsistentShares.isEmpty()) {
			handleOutOfSyncShares(inconsistentShares, progress.newChild(100));
		}
		
		// Cancellation is checked only after verification and any reload have finished, so work
		// done before it is kept.
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		
	}

	private Collection<ICopyFileAreaLockRequest> getCopyFileAreaLocksToObtain(IProgressMonitor monitor) throws TeamRepositoryException {
		ICopyFileAreaManager.ICopyFileAreaLockRequestFactory lockFactory = ICopyFileAreaManager.instance.lockRequestFactory();
		//first do a read lock on all of the configurations that are used by the workspace
		ArrayList<ICopyFileAreaLockRequest> cfaLocks = new ArrayList<ICopyFileAreaLockRequest>(2);
		
		HashSet<ConfigurationFacade> configurationsToLock = new HashSet<ConfigurationFacade>();
		for (IWorkspaceConnection connection : connectionsToVerify.values()) {
		for(IComponentHandle component : connection.getComponents()) {
				configurationsToLock.add(new ConfigurationFacade(connection, component));
		} }
		configurationsToLock.addAll(configurationsToVerify.keySet());
		
		// An empty configuration set adds no request, so the returned list may be empty.
		if(configurationsToLock.isEmpty() == false) {
			cfaLocks.add(lockFactory.getLockRequest(configurationsToLock,false));
		}
		
		ArrayList<IShareable> shareablesToLock = new ArrayList<IShareable>(this.sharesToVerify.size());
		for (IShare fShare : sharesToVerify) {
			shareablesToLock.add(fShare.getShareable());
		}
		
		if (shareablesToLock.isEmpty() == false) {
			// The request built for the shareables is added to the returned list, alongside any
			// configuration locks requested from the copy file area manager.
			cfaLocks.add(lockFactory.getLockRequest(shareablesToLock));
		}
		
		return cfaLocks;

	}

	private Collection<ConfigurationFacade> getAffectedConfigurationsToLock(IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		HashSet<ConfigurationFacade> configurationsToLock = new HashSet<ConfigurationFacade>();
		// When not verifying against the cache, no flow locks are requested and an empty set is
		// returned.
		if (this.verifyAgainstCache) {
			//if we are verifying against the cache, then we need to hold a flow lock in 
			//addition to the copy file area lock for completeness.
			
			
			for (IWorkspaceConnection connection : connectionsToVerify.values()) {
			for(IComponentHandle component : connection.getComponents()) {
					configurationsToLock.add(new ConfigurationFacade(connection, component));
			} }
			configurationsToLock.addAll(configurationsToVerify.keySet());
			
			//if we are verifying against the cache, then we need to hold flow locks
			//for each of the configurations affected
			Iterator<IConnection> shareConnectionIter = shareConnections.iterator();
			for (IShare fShare : sharesToVerify) {
				IConnection connection = shareConnectionIter.next(); 
				
				// Only workspace connections get a flow lock for a share; shares in baseline
				// connections are skipped here.
				if (!(connection instanceof IBaselineConnection)) {
					ISharingDescriptor descriptor = fShare.getSharingDescriptor();
					
					configurationsToLock.add(new ConfigurationFacade((IWorkspaceConnection) connection, descriptor.getComponent()));
				}
			}
			
			
		}
		progress.done();
		return configurationsToLock;
	}
	
	private void getComponentStatesToVerifyAgainst(IProgressMonitor monitor) throws TeamRepositoryException {
		//get the component states from the connections or the 
		//remote repository, depending on the 'verifyAgainstCache' flag.
		SubMonitor progress = SubMonitor.convert(monitor, ((this.sharesToVerify.size() + this.configurationsToVerify.size()
				+ this.connectionsToVerify.size()) * 2));
		if (verifyAgainstCache) {
			
			// Verify workspace connections by querying each one
			for (IWorkspaceConnection connection : connectionsToVerify.values()) {
				// TODO: This may be able to be optimized by getting multiple
				// component states at the same time if necessary.  Or getting
				// the component info for all of the components in the workspace.
				for (ICurrentComponentInfo componentInfo : connection.getComponentsInfo()) {
					addSyncTime(connection.getResolvedWorkspace(), componentInfo.getComponent(), componentInfo.configurationTime());
				}
			}

			
			// Verify configurations by querying their respective connection
			// TODO: This may be able to be optimized by getting multiple
			// component states at the same time if necessary.  Or getting
			// the component info for all of the components in the workspace.
			for (ConfigurationFacade configurationDescriptor : configurationsToVerify.keySet()) {
				IConnection connection = configurationDescriptor.getConnection(progress.newChild(1));
				
				if (connection instanceof IBaselineConnection) {
					// For a baseline connection the expected time comes from its resolved
					// baseline, and the component is the baseline's own component rather than the
					// one in the facade.
					addSyncTime(connection.getContextHandle(), ((IBaselineConnection) connection).getComponent(), ISyncTime.FACTORY.getConfigTimeFor(((IBaselineConnection) connection).getResolvedBaseline(), null));
				} else {
					ICurrentComponentInfo componentInfo = ((IWorkspaceConnection) connection).getComponentInfo(configurationDescriptor.getComponentHandle());
					addSyncTime(connection.getContextHandle(), configurationDescriptor.getComponentHandle(), componentInfo.configurationTime());
				}
			}
			

			
			// Verify shares by querying their individual connections
			// TODO: This may be able to be optimized by getting multiple
			// component states at the same time if necessary.  Or getting
			// the component info for all of the components in the workspace.
			Iterator<IConnection> shareConnectionIter = shareConnections.iterator();
			for (IShare fShare : sharesToVerify) {
				IConnection connection = shareConnectionIter.next(); 
				
				if (connection instanceof IBaselineConnection) {
					addSyncTime(connection.getContextHandle(), ((IBaselineConnection) connection).getComponent(), ISyncTime.FACTORY.getConfigTimeFor(((IBaselineConnection) connection).getResolvedBaseline(), null));
				} else {
					ISharingDescriptor descriptor = fShare.getSharingDescriptor();
					
					ICurrentComponentInfo componentInfo = ((IWorkspaceConnection) connection).getComponentInfo(descriptor.getComponent());
					addSyncTime(connection.getContextHandle(), descriptor.getComponent(), componentInfo.configurationTime());
				}
			}

			
		} else {
			//Verify against actual states from repository

			if (!connectionComponentStates.isEmpty()) {
				//the states are already set up, they were supplied by the caller.
				return;
			}
			
			//get the states from the repository
			HashSet<IConnection> connections = new HashSet<IConnection>(); 
			connections.addAll(connectionsToVerify.values());
			connections.addAll(configurationsToVerify.values());
			connections.addAll(shareConnections);
			for (IConnection connection : connections) {
				FileSystemServiceProxy fileSystemService = ((FileSystemManager) FileSystemCore.getFileSystemManager(connection.teamRepository())).getFileSystemService();
				List<IComponentStateSummary> stateSummaries = fileSystemService.getComponentStateSummaries(connection, progress.newChild(1));
				for (IComponentStateSummary stateSummary : stateSummaries) {
					addSyncTime(connection.getContextHandle(), stateSummary.getComponent(), stateSummary.getConfigurationTime());
				}
			}
		}		

	}
	
	/**
	 * A later entry for the same context and component overwrites an earlier one.
	 */
	private void addSyncTime(IContextHandle context, IComponentHandle component, ISyncTime syncTime) {
		HashMap<UUID, ISyncTime> componentInfos = connectionComponentStates.get(context.getItemId());
		
		if (componentInfos == null) {
			componentInfos = new HashMap<UUID, ISyncTime>();
			connectionComponentStates.put(context.getItemId(), componentInfos);
		}
		
		componentInfos.put(component.getItemId(), syncTime);
		
	}

	
	/**
	 * Verify the shares
	 * @param inconsistentShares The inconsistent shares
	 * @param monitor A progress monitor
	 */
	private void verifyShares(Map<ITeamRepository, Set<IShare>> inconsistentShares, IProgressMonitor monitor) {
	
		Iterator<IConnection> shareConnectionIter = shareConnections.iterator();
		//Validate that the shares match the component states that we have and record
		//if they don't match.
		for (IShare fShare : sharesToVerify) {
			IConnection connection = shareConnectionIter.next();
			
			validShare(connection, fShare, inconsistentShares);
		}

	}

	private boolean validShare(IConnection connection, IShare fShare, Map<ITeamRepository, Set<IShare>> inconsistentShares) {
		//Check to see if the Configuration state of the share matches the expected state.
		 
		boolean isValid = false;
		SharingDescriptor descriptor = (SharingDescriptor)fShare.getSharingDescriptor();
		
		// The lookup uses the descriptor's connection handle, not the connection passed in; that
		// connection only chooses which repository the inconsistency is recorded under.
		HashMap<UUID, ISyncTime> componentStates = this.connectionComponentStates.get(descriptor.getConnectionHandle().getItemId());
		ISyncTime expectedState = null;
		if (componentStates != null) {
			expectedState = componentStates.get(descriptor.getComponent().getItemId() );
		}		
		
		// A share whose connection or component has no recorded state compares against null and so
		// is recorded as inconsistent.
		isValid = descriptor.getConfigurationState().equals(expectedState);
		
		if (!isValid) {
			// Shares are grouped by repository so each group can be reloaded with its own load
			// operation.
			Set<IShare> shares = inconsistentShares.get(connection.teamRepository());
			if (shares == null) {
				shares = new HashSet<IShare>();
				inconsistentShares.put(connection.teamRepository(), shares);
			}
			// A set is used so a share found by more than one verify step is reported and reloaded
			// only once.
			shares.add(fShare);
		}
		return isValid;
	}
	
	/**
	 * The map of components to reload is built but the caller ignores it; the inconsistencies
	 * reach handleOutOfSyncShares through inconsistentShares alone.
	 */
	private HashMap<IConnection, HashMap<UUID, IComponentHandle>> verifyConnections(Map<ITeamRepository, Set<IShare>> inconsistentShares, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor,  connectionsToVerify.size() * 10);
		HashMap<IConnection, HashMap<UUID, IComponentHandle>> componentsToReload = new HashMap<IConnection, HashMap<UUID,IComponentHandle>>();	
		
		SharingManager sm = SharingManager.getInstance();
		
	
		for (IConnection connection : connectionsToVerify.values()) {
						
			// The progress monitor is passed whole to each call rather than split into children.
			Collection<IShare> allShares = sm.getShares(connection, progress);
			for (IShare fShare : allShares) {

				if (!validShare(connection, fShare, inconsistentShares)) {
					HashMap<UUID,IComponentHandle> components = componentsToReload.get(connection);
					if (components == null) {
						components = new HashMap<UUID, IComponentHandle>();
						componentsToReload.put(connection, components);
					}
					
					ISharingDescriptor descriptor = fShare.getSharingDescriptor();
					components.put(descriptor.getComponent().getItemId(), descriptor.getComponent());

				}
			}

		}
		
		return componentsToReload;
	}
	

	private Map<IConnection,Map<UUID,IComponentHandle>> verifyConfigurations(Map<ITeamRepository, Set<IShare>> inconsistentShares, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor,  1);
		Map<IConnection,Map<UUID,IComponentHandle>> componentsToReload = new HashMap<IConnection, Map<UUID,IComponentHandle>>();	
		
		SharingManager sm = SharingManager.getInstance();
		
		Map<ConfigurationFacade, Collection<IShare>> sharesByConfig = sm.getShares(configurationsToVerify.keySet(), progress);
	
		for (Map.Entry<ConfigurationFacade,IConnection> entry  : configurationsToVerify.entrySet()) {
		
			ConfigurationFacade configuration = entry.getKey();
			IConnection connection = entry.getValue();
			
			// A configuration with no shares yields no map entry and is skipped.
			Collection<IShare> allShares = sharesByConfig.get(configuration);
			if (allShares == null) {
				//no shares for this configuration, keep going.
				continue;
			}
			
			for (IShare fShare : allShares) {

				if (!validShare(connection, fShare, inconsistentShares)) {
					Map<UUID,IComponentHandle>  components = componentsToReload.get(connection);
					if (components == null) {
						components = new HashMap<UUID,IComponentHandle>();
						componentsToReload.put(connection, components);
					}
					
					ISharingDescriptor descriptor = fShare.getSharingDescriptor();
					components.put(descriptor.getComponent().getItemId(), descriptor.getComponent());

				}
			}

		}
		
		return componentsToReload;
	}
	

	
	/**
	 * Asks the dilemma handler how to deal with the shares that are inconsistent.
	 * @param inconsistentShares the shares which are considered inconsistent, by repository
	 * @param progress A progress monitor
	 * @throws FileSystemException 
	 * @throws TeamRepositoryException 
	 */
	private void handleOutOfSyncShares(Map<ITeamRepository, Set<IShare>> inconsistentShares, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		
		List<IShareOutOfSync> problemShares = new ArrayList<IShareOutOfSync>();
		for (Set<IShare> shares : inconsistentShares.values()) {
			for (IShare share : shares) {
				problemShares.add(new ShareOutOfSync(share));
			}
		}

		// The handler's answer picks the outcome: 100 reloads, 1 cancels, anything else reports;
		// the status is collected only when the answer is not 0.
		int result = verifyInSyncDilemmaHandler.outOfSync(problemShares);
		
		// 100: reload the shares, 1: cancel, 0: continue without reporting
		if (result != 100) {
			if (result == 1){
				throw new OperationCanceledException();
			}
			
			IStatus[] statuses = new IStatus[problemShares.size()];
			int i = 0;
			for (IShareOutOfSync shareOutOfSync : problemShares) {
				statuses[i] = FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.VerifySharesOperation_0, shareOutOfSync.getShare().getPath().toString())); 
				i++;
			}
			// The statuses of the individual shares are INFO while the combined status is ERROR.
			IStatus status = new MultiStatus("com.ibm.team.filesystem.client", IStatus.ERROR, statuses, Messages.VerifySharesOperation_1, null);
			
			if (result != 0)
				collectStatus(status);
		
			return;
		}
	
		//reload out of sync
		reloadOutOfSync(inconsistentShares, progress);
	}
	
	
	
	
	/**
	 * Reload out of sync component shares.
	 * @param inconsistentShares the out of sync shares, by repository
	 * @param progress A progress monitor
     */
	protected void reloadOutOfSync(Map<ITeamRepository, Set<IShare>> inconsistentShares, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		
		SubMonitor monitor = SubMonitor.convert(progress, 100);

		if (!inconsistentShares.isEmpty()) {
			for (Map.Entry<ITeamRepository, Set<IShare>> entry : inconsistentShares.entrySet()) { 
				final ITeamRepository repo = entry.getKey();
				// The resolver returns the repository of this group for any sharing URI, so each
				// load resolves only to the repository the shares were grouped under.
				IRepositoryResolver resolver = new IRepositoryResolver() {

					@Override
					public ITeamRepository getRepoFor(String sharingUri, UUID ownerItemId) throws TeamRepositoryException {
						return repo;
					}
					
				};


				ILoadOperation op = IOperationFactory.instance.getLoadOperation(verifyInSyncDilemmaHandler);
				
				op.setEclipseSpecificLoadOptions(4);
				// Each repository takes 10 ticks for the reload request and 90 for the run out of
				// the same 100-tick monitor, so with more than one repository later groups get
				// little or no progress.
				op.requestReLoad(entry.getValue(), resolver, true, monitor.newChild(10));
				// Local change preservation is set after the reload request and before the run,
				// from the handler's setting.
				op.setPreserveLocalChanges(verifyInSyncDilemmaHandler.isPreserveLocalChangesOnLoadOutOfSync());
				
				op.run(monitor.newChild(90));
			}
		}
	}



}
