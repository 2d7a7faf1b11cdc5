/*
 * Creates baselines for the workspace and component pairs queued through createBaselineRequest,
 * including checks on the subcomponents of those components. execute finds the subcomponents in
 * each component hierarchy and takes a write lock on the requested and subcomponent
 * configurations. Under that lock it runs the preconditions: optional in-sync verification,
 * check-in of pending changes, conflict checks and handling of inaccessible or missing
 * subcomponents. It then groups the remaining requests by workspace, name and comment and creates
 * one baseline or a batch per group. The requests map is shared state, since the conflict check
 * can drop entries before grouping, and created baselines collect in a list that
 * getBaselinesCreated returns. The dilemma handler decides each problem case by returning an int:
 * 1 cancels the operation, and in most checks 0 continues and any other value fails.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.CreateBaselineDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateBaselineOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Create Baseline Operation.
 */
public class CreateBaselineOperation extends ChangeHistoryChangeSetsOperation implements
		ICreateBaselineOperation {
	
	/**
	 * One queued baseline. Workspace and component are checked non-null in createBaselineRequest,
	 * while name and comment may be null.
	 */
	private static class CreateBaselineRequest {
		IWorkspaceConnection workspace;
		IComponentHandle componentHandle;
		public String name;
		public String comment;
	}

	/**
	 * Grouping key for batching. Requests with equal workspace connection, name and comment share
	 * one key, so their components go into a single createMultipleBaselines call.
	 */
	private static class BatchGroup {
		private IWorkspaceConnection wc;
		private String name;
		private String comment;

		public BatchGroup(IWorkspaceConnection wc, String name, String comment) {
			this.wc = wc;
			this.name = name;
			this.comment = comment;
		}

		public IWorkspaceConnection getWorkspaceConnection() {
			return wc;
		}

		public String getName() {
			return name;
		}

		public String getComment() {
			return comment;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Combines the three fields with multiplier 31, a null field counting as 0, so keys
			// that are equal under equals always hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((comment == null) ? 0 : comment.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((wc == null) ? 0 : wc.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BatchGroup other = (BatchGroup) obj;
			// Two null fields count as equal here, so requests with no comment still batch
			// together.
			if (comment == null) {
				if (other.comment != null)
					return false;
			} else if (!comment.equals(other.comment))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (wc == null) {
				if (other.wc != null)
					return false;
			} else if (!wc.equals(other.wc))
				return false;
			return true;
		}
		
		
	}
	
	/**
	 * Keyed by the workspace and component pair, so a second request for the same pair replaces
	 * the first. checkingConflicts may remove entries before baselines are created.
	 */
	private Map<ConfigurationFacade, CreateBaselineRequest> requests = new HashMap<ConfigurationFacade, CreateBaselineRequest>();
	/**
	 * Appended to by each execute and never cleared, so running the operation twice keeps the
	 * earlier results.
	 */
	private List<IBaselineConnection> baselines = new ArrayList<IBaselineConnection>();
	
	/**
	 * Same handler that is passed to the superclass, with null replaced by the typed default, so
	 * it is never null here.
	 */
	private CreateBaselineDilemmaHandler problemHandler;

	/**
	 * Creates a new create baseline operation.
	 * @param dilemmaHandler The dilemma handler.
	 */
	public CreateBaselineOperation(CreateBaselineDilemmaHandler dilemmaHandler) {
		// The null check is repeated inline because nothing may run before the super call.
		super(dilemmaHandler == null ? CreateBaselineDilemmaHandler.getTypedDefault() : dilemmaHandler);
		this.problemHandler = dilemmaHandler == null ? CreateBaselineDilemmaHandler.getTypedDefault() : dilemmaHandler;
	}
	
	public void createBaselineRequest(IWorkspaceConnection workspace,
			IComponentHandle componentHandle, String name, String comment) {
		if (workspace == null)
			throw new IllegalArgumentException("missing workspace"); //$NON-NLS-1$
		if (componentHandle == null)
			throw new IllegalArgumentException("missing component"); //$NON-NLS-1$
		
		CreateBaselineRequest request = new CreateBaselineRequest();
		request.workspace = workspace;
		request.componentHandle = componentHandle;
		request.name = name;
		request.comment = comment;
		// A request with the same workspace and component overwrites the earlier name and comment.
		requests.put(new ConfigurationFacade(workspace, componentHandle), request);
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		// Checked before any progress reporting or repository work begins.
		ThreadCheck.checkLongOpsAllowed();

		// The 30 units split as 10 for subcomponent discovery, 1 for locking, 9 for preconditions
		// and 10 for baseline creation.
		SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateBaselineOperation_0, 30);
		List<IAuditable> determinants = new ArrayList<IAuditable>();
		
		Set<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
		// A copy, so discovery works on its own set and never touches the key view of requests.
		affectedConfigurations.addAll(requests.keySet());
		Set<ConfigurationFacade> affectedSubcomponents = new HashSet<ConfigurationFacade>();
		Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace = new HashSet<ConfigurationFacade>();
		Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace = new HashSet<ConfigurationFacade>();
		Set<ConfigurationFacade> subcomponentsNotInWorkspace = new HashSet<ConfigurationFacade>();
		// Fills the four subcomponent sets. Requested configurations are never placed in any of
		// them.
		getConfigurationsForSubcomponents(affectedConfigurations, affectedSubcomponents, inaccessibleSubcomponentsInWorkspace, inaccessibleSubcomponentsNotInWorkspace, subcomponentsNotInWorkspace, progress.newChild(10));
		
		Set<ConfigurationFacade> lockedConfigurations = new HashSet<ConfigurationFacade>();
		lockedConfigurations.addAll(affectedConfigurations);
		lockedConfigurations.addAll(affectedSubcomponents);
		// Only the requested configurations and the accessible subcomponents in the workspace are
		// locked. Inaccessible or absent subcomponents are not part of the lock.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(lockedConfigurations, determinants, progress.newChild(1));
		try {
			runPreConditions(affectedConfigurations, affectedSubcomponents, inaccessibleSubcomponentsInWorkspace, inaccessibleSubcomponentsNotInWorkspace, subcomponentsNotInWorkspace, progress.newChild(9));
			
			// Grouped only after the preconditions, because checkingConflicts can remove skipped
			// requests from the map.
			Map<BatchGroup, Collection<IComponentHandle>> batchedRequests = calculateBatchGroups(requests.values());
			
			// Ten units per batch group, one child of ten for each create call.
			SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(batchedRequests.entrySet().size()*10);
			for (Map.Entry<BatchGroup, Collection<IComponentHandle>> entry : batchedRequests.entrySet()) {
				BatchGroup batchGroup = entry.getKey();
				// A group always holds at least one component, so the size 0 case never arises. A
				// single component uses createBaseline, several use one createMultipleBaselines
				// call.
				if (entry.getValue().size() == 1) {
					IComponentHandle component = entry.getValue().iterator().next();
					baselines.add(batchGroup.getWorkspaceConnection().createBaseline(component, batchGroup.getName(), batchGroup.getComment(), loopProgress.newChild(10)));
				} else if (entry.getValue().size() > 1){
					baselines.addAll(batchGroup.getWorkspaceConnection().createMultipleBaselines(entry.getValue(), batchGroup.getName(), batchGroup.getComment(), loopProgress.newChild(10)));
					
				}
				// Cancellation is checked after each group, so baselines already created stay in
				// the list when it stops.
				checkCancelled(loopProgress);
			}
		} finally {
			// Runs even when a precondition throws or the operation is cancelled, so the lock is
			// never left held.
			WorkspaceLockUtil.release(workspaceLock);
			progress.done();
		}
	}

	/**
	 * Example: requests (A, "R1", null) for C1, (A, "R1", null) for C2 and (A, "R2", null) for C3
	 * give two groups, {C1, C2} and {C3}. The HashMap leaves group order unspecified. A null
	 * collection yields an empty map.
	 */
	private Map<BatchGroup, Collection<IComponentHandle>> calculateBatchGroups(
			Collection<CreateBaselineRequest> baselineRequests) {
		Map<BatchGroup, Collection<IComponentHandle>> batchedRequests = new HashMap<BatchGroup, Collection<IComponentHandle>>();
		if (baselineRequests != null) {
			for (CreateBaselineRequest request : baselineRequests) {
				BatchGroup batchGroup = new BatchGroup(request.workspace, request.name, request.comment);
				Collection<IComponentHandle> components = batchedRequests.get(batchGroup);
				if (components == null) {
					components = new ArrayList<IComponentHandle>();
				}
				components.add(request.componentHandle);
				// Only needed the first time a group is seen; after that the stored list is
				// already updated in place.
				batchedRequests.put(batchGroup, components);
			}
		}
		return batchedRequests;
	}


	private void runPreConditions(Set<ConfigurationFacade> affectedConfigurations, Set<ConfigurationFacade> affectedSubcomponents,
			Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace, Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace, Set<ConfigurationFacade> subcomponentsNotInWorkspace, IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		// Base budget of 100, plus 50 when accessible subcomponents exist and 10 for each
		// non-empty set that needs a handler decision.
		SubMonitor progress = SubMonitor.convert(monitor, 100+(affectedSubcomponents.isEmpty()?0:50)+(inaccessibleSubcomponentsNotInWorkspace.isEmpty()?0:10)+(subcomponentsNotInWorkspace.isEmpty()?0:10));
		try {
			// Verification is skipped when it is disabled or when the out-of-sync handler will
			// ignore every share.
			if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync ()) {
				IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
				for (ConfigurationFacade configuration : affectedConfigurations) {
					verifyOp.addToVerify(configuration.getConnection(progress.newChild(10)), configuration.getComponentHandle());
				}
				for (ConfigurationFacade configuration : affectedSubcomponents) {
					verifyOp.addToVerify(configuration.getConnection(progress.newChild(10)), configuration.getComponentHandle());
				}
				// Every requested and subcomponent configuration is checked in one verify run.
				verifyOp.run(progress.newChild(30));
			}
	
			// Resets the remaining work after the optional verification, so later steps get the
			// same budget whether it ran or not. With subcomponents, 100 units remain: 45 for
			// check-in, then 5 each for the conflict checks.
			progress.setWorkRemaining(50+(affectedSubcomponents.isEmpty()?0:50)+(inaccessibleSubcomponentsNotInWorkspace.isEmpty()?0:10)+(subcomponentsNotInWorkspace.isEmpty()?0:10));
			// Pending changes in the requested components are checked in first, so the baselines
			// include them.
			checkinPendingChanges(affectedConfigurations, problemHandler, false, progress.newChild(45));
			
			checkingConflicts(progress.newChild(5));
			
			// The subcomponent phase runs if any of the four discovery sets is non-empty, even
			// when only inaccessible or absent subcomponents were found.
			if (!affectedSubcomponents.isEmpty() || !inaccessibleSubcomponentsInWorkspace.isEmpty() || !inaccessibleSubcomponentsNotInWorkspace.isEmpty() || !subcomponentsNotInWorkspace.isEmpty()){
				checkingConflictsInSubcomponents(affectedSubcomponents, progress.newChild(5));
				
				// Inaccessible subcomponents that are in the workspace always fail the operation,
				// without asking the handler. A single one is named by its UUID.
				if (!inaccessibleSubcomponentsInWorkspace.isEmpty()){
					if (inaccessibleSubcomponentsInWorkspace.size()==1){
						ConfigurationFacade config = inaccessibleSubcomponentsInWorkspace.iterator().next();
						String uuid = config.getComponentHandle().getItemId().getUuidValue();
						throw new FileSystemException(NLS.bind(Messages.CreateBaselineOperation_InaccessibleSubcomponentInWorkspace, uuid));
						
					}else{
						throw new FileSystemException(Messages.CreateBaselineOperation_InaccessibleSubcomponentsInWorkspace);
					}
				}else if (!inaccessibleSubcomponentsNotInWorkspace.isEmpty()){
					// Reached only when none are inaccessible in the workspace. 0 continues, 1
					// cancels, any other value fails.
					int direction = problemHandler.inaccessibleSubcomponents(inaccessibleSubcomponentsNotInWorkspace, progress.newChild(10));
		    		if (direction == 1) {
					    throw new OperationCanceledException();
					} else if (direction != 0) {
					    throw new FileSystemException(Messages.CreateBaselineOperation_4);
					}
				}
				if (!subcomponentsNotInWorkspace.isEmpty()){
					// Subcomponents that are readable but absent from the workspace get the same
					// 0, 1 or other decision.
					int direction = problemHandler.subcomponentsNotInWorkspace(subcomponentsNotInWorkspace, progress.newChild(10));
		    		if (direction == 1) {
					    throw new OperationCanceledException();
					} else if (direction != 0) {
					    throw new FileSystemException(Messages.CreateBaselineOperation_5);
					}
				}
				// Active change sets are checked only after conflicts and missing components, just
				// before the subcomponent check-in.
				checkingActiveChangeSetsInSubcomponents(affectedSubcomponents, progress.newChild(5));
			
				checkinPendingChanges(affectedSubcomponents, problemHandler, false, true, progress.newChild(40));
			}
		} finally {
			progress.done();
		}
	}

	/**
	 * Collects active change sets per subcomponent. Configurations without a cached workspace
	 * connection are skipped, and the handler is asked once for all of them together.
	 */
	private void checkingActiveChangeSetsInSubcomponents(
			Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws FileSystemException {
		Map<ConfigurationFacade, Collection<IChangeSetHandle>> handles = new HashMap<ConfigurationFacade, Collection<IChangeSetHandle>>();
		for (ConfigurationFacade configuration : affectedConfigurations) {
			IConnection cachedConnection = configuration.getCachedConnection();
			if (cachedConnection instanceof IWorkspaceConnection){
				IWorkspaceConnection connection = (IWorkspaceConnection)cachedConnection;
				List activeChangeSets = connection.activeChangeSets(configuration.getComponentHandle());
				if (!activeChangeSets.isEmpty())
					handles.put(configuration, activeChangeSets);
			}
		}
		
		if (!handles.isEmpty()) {
			int direction = problemHandler.activeChangeSetsInSubcomponents(handles, monitor);
    		if (direction == 1) {
			    throw new OperationCanceledException();
			} else if (direction != 0) {
			    throw new FileSystemException(Messages.CreateBaselineOperation_2);
			}
		}
	}

	/**
	 * Checks only the requested components. A handler result of 0 drops the conflicted requests
	 * and lets the rest continue, 1 cancels, and anything else fails.
	 */
	private void checkingConflicts(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		Set<ConfigurationFacade> conflictedConfigurations = new HashSet<ConfigurationFacade>();
		for (Map.Entry<ConfigurationFacade, CreateBaselineRequest> entry : requests.entrySet()) {
			CreateBaselineRequest request = entry.getValue();
			if (!request.workspace.conflictReport(request.componentHandle).conflicts().isEmpty())
				conflictedConfigurations.add(entry.getKey());
		}
		
		if (!conflictedConfigurations.isEmpty()) {
			int direction = problemHandler.conflictedConfigurations(conflictedConfigurations, monitor);
    		if (direction == 1) {
			    throw new OperationCanceledException();
			} else if (direction == 0) {
			    for (ConfigurationFacade configurationToSkip : conflictedConfigurations)
			    	requests.remove(configurationToSkip);
			    return;
			} else {
			    throw new FileSystemException(Messages.CreateBaselineOperation_1);
			}
		}		
	}
	
	/**
	 * Unlike the top-level check, any conflict in a subcomponent stops the operation: 1 cancels,
	 * every other result fails, so there is no option to skip.
	 */
	private void checkingConflictsInSubcomponents(
			Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		Set<ConfigurationFacade> conflictedConfigurations = new HashSet<ConfigurationFacade>();
		for (ConfigurationFacade configuration : affectedConfigurations) {
			IConnection cachedConnection = configuration.getCachedConnection();
			if (cachedConnection instanceof IWorkspaceConnection){
				IWorkspaceConnection connection = (IWorkspaceConnection)cachedConnection;
				if (!connection.conflictReport(configuration.getComponentHandle()).conflicts().isEmpty())
					conflictedConfigurations.add(configuration);
			}
		}
		
		if (!conflictedConfigurations.isEmpty()) {
			int direction = problemHandler.conflictedConfigurationsInSubcomponents(conflictedConfigurations, monitor);
    		if (direction == 1) {
			    throw new OperationCanceledException();
			} else {
			    throw new FileSystemException(Messages.CreateBaselineOperation_3);
			}
		}		
	}

	/**
	 * Returns the internal list itself, which later runs of execute keep appending to.
	 */
	public Collection<IBaselineConnection> getBaselinesCreated() {
		return baselines;
	}

	/**
	 * Queues every share of each affected sandbox for refresh, whatever its set of configurations.
	 */
	@Override
	protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor monitor)
			throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateBaselineOperation_REFRESHING_LOCAL_FILESYSTEM, affectedAreas.size());
		for (Map.Entry<ISandbox, Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
			for (IShare share : entry.getKey().allShares(progress)) {
				refresher.addToRefresh(share.getShareable());
			}
		}
	}
	
	/**
	 * Puts each subcomponent of the requested components into one of four sets. Readable
	 * components go to configurationsForSubComponents if the workspace contains them, otherwise to
	 * subcomponentsNotInWorkspace. Unreadable ones go to inaccessibleSubcomponentsInWorkspace if
	 * the workspace lists them as unreadable, otherwise to
	 * inaccessibleSubcomponentsNotInWorkspace.
	 */
	protected void getConfigurationsForSubcomponents(Set<ConfigurationFacade> affectedConfigurations, Set<ConfigurationFacade> configurationsForSubComponents, Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace, Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace, Set<ConfigurationFacade> subcomponentsNotInWorkspace, IProgressMonitor monitor) throws TeamRepositoryException{
		// group the requested components by workspace connection
		Map<IWorkspaceConnection, Map<UUID, IComponentHandle>> requests = new HashMap<IWorkspaceConnection, Map<UUID, IComponentHandle>>();
		// Only configurations with a cached workspace connection are grouped, and others get no
		// subcomponent discovery.
		for (ConfigurationFacade facade : affectedConfigurations) {
			IConnection cachedConnection = facade.getCachedConnection();
			if (cachedConnection instanceof IWorkspaceConnection) {
				IWorkspaceConnection connection = (IWorkspaceConnection) cachedConnection;
				
				Map<UUID, IComponentHandle> components = requests.get(connection);
				if (components == null) {
					components = new HashMap<UUID, IComponentHandle>();
					requests.put(connection, components);
				}
				components.put(facade.getComponentHandle().getItemId(), facade.getComponentHandle());
			}
		}
		// Ten units per workspace: 8 for refresh, and 2 for the fetch or 1 when there is nothing
		// to fetch.
		SubMonitor progress = SubMonitor.convert(monitor, requests.size()*10);
		for (Map.Entry<IWorkspaceConnection, Map<UUID, IComponentHandle>> entry : requests.entrySet()) {
			IWorkspaceConnection connection = entry.getKey();
			// Refreshed before reading its components, so the membership tests below use the
			// current workspace contents.
			connection.refresh(progress.newChild(8));
			
			Set<UUID> allComponentsInWorkspace = new HashSet<UUID>();
			for (Object o : connection.getComponents()) {
				if (o instanceof IComponentHandle){
					allComponentsInWorkspace.add(((IComponentHandle)o).getItemId());
				}
			}
			Set<UUID> allInaccessibleComponentsInWorkspace = new HashSet<UUID>();
			for (IComponentHandle componentHandle : connection.getUnreadableComponents()) {
				allInaccessibleComponentsInWorkspace.add(componentHandle.getItemId());
			}
			
			// The hierarchy of all requested components in this workspace, flattened to a map from
			// item id to handle.
			IComponentHierarchyResult hierarchyResult = connection.getComponentHierarchy(entry.getValue().values());
			Map<UUID, IComponentHandle> subcomponentsToFetch = hierarchyResult.getFlattenedElementsMap();
			if (!subcomponentsToFetch.isEmpty()){
				IItemManager itemManager = connection.teamRepository().itemManager();
				// The permission-aware fetch reports unreadable components as missing items, which
				// become the inaccessible cases below.
				IFetchResult fetchResult = itemManager.fetchCompleteItemsPermissionAware(new ArrayList<IComponentHandle>(subcomponentsToFetch.values()), 1, progress.newChild(2));
				
				for (Object retrievedItem : fetchResult.getRetrievedItems()) {
					if (retrievedItem instanceof IComponent){
						IComponent subcomponent = (IComponent)retrievedItem;
						ConfigurationFacade facade = new ConfigurationFacade(connection, subcomponent);
						// Relies on ConfigurationFacade equality, so a subcomponent that was also
						// requested directly is never classified again.
						if (!affectedConfigurations.contains(facade)){
							if (allComponentsInWorkspace.contains(subcomponent.getItemId())){
								configurationsForSubComponents.add(facade);
							}else{
								subcomponentsNotInWorkspace.add(facade);
							}
						}
					}
				}
				for (Object missingItem : fetchResult.getMissingItems()) {
					if (missingItem instanceof IComponentHandle){
						IComponentHandle subcomponent = (IComponentHandle)missingItem;
						ConfigurationFacade facade = new ConfigurationFacade(connection, subcomponent);
						if (!affectedConfigurations.contains(facade)){
							if (allInaccessibleComponentsInWorkspace.contains(subcomponent.getItemId())){
								inaccessibleSubcomponentsInWorkspace.add(facade);
							}else{
								inaccessibleSubcomponentsNotInWorkspace.add(facade);
							}
						}
					}
				}
			}else{
				progress.worked(1);
			}
		}
	}
}
