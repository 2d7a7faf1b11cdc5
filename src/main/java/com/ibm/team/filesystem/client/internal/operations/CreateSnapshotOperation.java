/*
 * Creates a snapshot (baseline set) of a workspace or stream connection. The caller sets the
 * request once with createSnapshotRequest, then runs the operation. execute refreshes the
 * workspace and sorts its components into root components, subcomponents, inaccessible ones and
 * hierarchies that the snapshot would split. It then takes the workspace write lock and runs
 * checks that may verify sync, refuse conflicts and check in pending changes. Several checks ask
 * the dilemma handler to decide; a return of 1 cancels, and most checks continue only on 0. The
 * created handle is kept for getSnapshotCreated.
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
import com.ibm.team.filesystem.client.operations.CreateSnapshotDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICreateSnapshotOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.BaselineSetFlags;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Single-use operation: the request fields stay null until createSnapshotRequest is called, and a
 * second call is refused.
 */
public class CreateSnapshotOperation extends ChangeHistoryChangeSetsOperation implements ICreateSnapshotOperation {

    /**
     * Connection whose components are snapshotted; a non-null value also marks that the request
     * has already been set.
     */
    IWorkspaceConnection workspace;
	/**
	 * Components named by the caller; they are excluded unless flag bit 4 is set, in which case
	 * they are the ones to include.
	 */
	Collection<? extends IComponentHandle> componentList;
	/**
	 * Flags validated by BaselineSetFlags; execute clears bit 4 in this field before creating the
	 * baseline set.
	 */
	int baselineSetFlag;
	public String name; 	
	public String comment; 
	
	/**
	 * Never null: a null handler passed to the constructor is replaced by the default, the same
	 * object given to the superclass.
	 */
	private CreateSnapshotDilemmaHandler problemHandler;
	/**
	 * Null until execute finishes createBaselineSet; an exception before that point leaves it
	 * null.
	 */
	private IBaselineSetHandle snapshot;
	
    public CreateSnapshotOperation(CreateSnapshotDilemmaHandler dilemmaHandler) {
        // The null-to-default substitution is done twice, so the superclass and problemHandler
        // both get a non-null handler.
        super(dilemmaHandler == null?CreateSnapshotDilemmaHandler.getDefault():dilemmaHandler);
        problemHandler = dilemmaHandler == null?CreateSnapshotDilemmaHandler.getDefault():dilemmaHandler;
    }   
	
	/**
	 * Stores the request; it must be called exactly once, before the operation runs. A null
	 * componentList becomes an empty list, while name and comment are stored unchecked.
	 */
	public void createSnapshotRequest(IWorkspaceConnection workspace, Collection<? extends IComponentHandle> componentList, int baselineSetFlag, String name, String comment) {
		if (workspace == null) 
			throw new IllegalArgumentException("missing workspace"); //$NON-NLS-1$
		if (!BaselineSetFlags.isValid(baselineSetFlag))
			throw new IllegalArgumentException("invalid flag value"); //$NON-NLS-1$
		// Because workspace is set only here, a non-null value means this method has already run.
		if (this.workspace != null)
			throw new IllegalArgumentException("com.ibm.team.filesystem.client.internal.operations.CreateSnapshotOperation.createSnapshotRequest(IWorkspaceConnection, Collection<IComponentHandle>, int, String, String) can only be called once"); //$NON-NLS-1$
		this.workspace = workspace;
		// The empty-list default means execute never has to null-check componentList.
		this.componentList = (componentList==null) ? Collections.<IComponentHandle>emptyList() : componentList;
		this.baselineSetFlag = baselineSetFlag;
		this.name = name;
		this.comment = comment;
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// Checked before any progress is reported or any server work starts.
		ThreadCheck.checkLongOpsAllowed();
		// The 100 units split as 15 for classification, 5 for the lock, 20 for the checks and 60
		// for creating the baseline set.
		SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateSnapshotOperation_0, 100);
		
   		// These collections start empty; getConfigurationsForSubcomponents fills them and
   		// runPreConditions reads them.
   		Map<UUID, IComponentHandle> rootComponentsNotExcluded = new HashMap<UUID, IComponentHandle>();
   		Map<UUID, IComponentHandle> subcomponentsNotExcluded = new HashMap<UUID, IComponentHandle>();
   		Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace = new HashSet<ConfigurationFacade>();
   		Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace = new HashSet<ConfigurationFacade>();
   		Set<ConfigurationFacade> subcomponentsNotInWorkspace = new HashSet<ConfigurationFacade>();
   		Map<UUID, IComponentHandle> entireHierarchyNotInSnapshotConfiguration = new HashMap<UUID, IComponentHandle>();
       	List<IComponentHandle> excludesList = new ArrayList<IComponentHandle>();
       	
		// Classification runs before the write lock is taken, so it reads the workspace without
		// holding that lock.
		getConfigurationsForSubcomponents(excludesList,rootComponentsNotExcluded,subcomponentsNotExcluded,inaccessibleSubcomponentsInWorkspace,inaccessibleSubcomponentsNotInWorkspace,subcomponentsNotInWorkspace,entireHierarchyNotInSnapshotConfiguration, progress.newChild(15));
		
    	// The lock covers both the checks and the creation, so check-ins and the snapshot see the
    	// same workspace state; it is released in the finally block even on cancel or failure.
    	FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(workspace, progress.newChild(5));
    	try {

    		runPreConditions(rootComponentsNotExcluded,subcomponentsNotExcluded,inaccessibleSubcomponentsInWorkspace,inaccessibleSubcomponentsNotInWorkspace, subcomponentsNotInWorkspace, entireHierarchyNotInSnapshotConfiguration, progress.newChild(20));
    		
	        // flag 4 has already been turned into an explicit excludes list, so it is cleared here
	        int adjustedFlags = (baselineSetFlag &= ~4);
	        // The compound assignment clears bit 4 in the field as well as the local; for example,
	        // a flag of 5 becomes 1 in both.
	        snapshot = workspace.createBaselineSet(excludesList, name, comment, adjustedFlags, progress.newChild(60));
	        
		} finally {
    		WorkspaceLockUtil.release(workspaceLock);
		}
	}

	/**
	 * Runs the checks in a fixed order: sync verification, conflicts, inaccessible in-workspace
	 * subcomponents, then active change sets and check-ins for root components. After those come
	 * the handler prompts for subcomponent and hierarchy problems, and finally active change sets
	 * and check-ins for subcomponents. Any failure stops the run before the snapshot is created.
	 */
	private void runPreConditions(final Map<UUID, IComponentHandle> rootComponentsNotExcluded,  final Map<UUID, IComponentHandle> subcomponentsNotExcluded, final Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace,final Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace, 
			final Set<ConfigurationFacade> subcomponentsNotInWorkspace, final Map<UUID, IComponentHandle> missingComponentsForHierarchy, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		
		// Work is sized by which groups are non-empty; for example, with subcomponents present and
		// both facade sets empty the total is 150.
		SubMonitor progress = SubMonitor.convert(monitor, 100 + (subcomponentsNotExcluded.isEmpty() ? 0 : 50) + (inaccessibleSubcomponentsNotInWorkspace.isEmpty() ? 0 : 10) + (subcomponentsNotInWorkspace.isEmpty() ? 0 : 10));
    	try {
			
			// Verification is skipped when disabled or when the out-of-sync handler would ignore
			// every share; it covers roots and subcomponents in one operation.
			if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
				
				IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
				for (IComponentHandle componentHandle : rootComponentsNotExcluded.values()) {
					verifyOp.addToVerify(workspace, componentHandle);
				}
				for (IComponentHandle componentHandle : subcomponentsNotExcluded.values()) {
					verifyOp.addToVerify(workspace, componentHandle);
				}
				
				verifyOp.run(progress.newChild(50));
			}
			// Resets the remaining work so a skipped verification does not leave 50 units unused;
			// the 50 base covers conflicts, root active change sets and root check-in.
			progress.setWorkRemaining(50 + (subcomponentsNotExcluded.isEmpty() ? 0 : 50) + (inaccessibleSubcomponentsNotInWorkspace.isEmpty() ? 0 : 10) + (subcomponentsNotInWorkspace.isEmpty() ? 0 : 10));
			checkingConflicts(rootComponentsNotExcluded,subcomponentsNotExcluded,progress.newChild(5));
			
			// Unreadable subcomponents that are in the workspace fail outright without asking the
			// handler. One component reports its UUID, while several report only the count, for
			// example 3; the message also depends on stream versus workspace.
			if (!inaccessibleSubcomponentsInWorkspace.isEmpty()) {
				int size = inaccessibleSubcomponentsInWorkspace.size();
				if (size == 1) {
					ConfigurationFacade config = inaccessibleSubcomponentsInWorkspace.iterator().next();
					String uuid = config.getComponentHandle().getItemId().getUuidValue();
					if (workspace.isStream()) {
						throw new FileSystemException(NLS.bind(Messages.CreateSnapshotOperation_InaccessibleSubcomponentInStream, uuid));
					} else {
						throw new FileSystemException(NLS.bind(Messages.CreateSnapshotOperation_InaccessibleSubcomponentInWorkspace, uuid));
					}
				} else {
					if (workspace.isStream()) {
						throw new FileSystemException(NLS.bind(Messages.CreateSnapshotOperation_InaccessibleSubcomponentsInStream, Integer.valueOf(size)));
					} else {
						throw new FileSystemException(NLS.bind(Messages.CreateSnapshotOperation_InaccessibleSubcomponentsInWorkspace, Integer.valueOf(size)));
					}
				}
			}
			
			// Root components are handled before any subcomponent prompt, so their pending changes
			// are checked in even if a later prompt cancels.
			checkingActiveChangeSets(false, rootComponentsNotExcluded,progress.newChild(5));
			checkinPendingChanges(rootComponentsNotExcluded,false,false, progress.newChild(40));
			
			if(!inaccessibleSubcomponentsNotInWorkspace.isEmpty()) {
				// As in the other prompts, 1 cancels the operation, 0 continues and any other
				// value fails with a message.
				int direction = problemHandler.inaccessibleSubcomponents(inaccessibleSubcomponentsNotInWorkspace, progress.newChild(10));
				switch (direction) {
				case 1: throw new OperationCanceledException();
				case 0:break;
				default: throw new FileSystemException(Messages.CreateSnapshotOperation_4);
				}
			}
			
			if(!subcomponentsNotInWorkspace.isEmpty()) {
				int direction = problemHandler.subcomponentsNotInWorkspace(subcomponentsNotInWorkspace, progress.newChild(10));
				switch (direction) {
				case 1: throw new OperationCanceledException();
				case 0:break;
				default: throw new FileSystemException(Messages.CreateSnapshotOperation_5);
				}
			}
			
			// These are excluded components that break an included hierarchy; they are wrapped as
			// facades because the handler takes configurations, and this prompt gets no progress
			// monitor.
			if(!missingComponentsForHierarchy.isEmpty()) {
				List<ConfigurationFacade> missingComponentsInHierarchies = new ArrayList<ConfigurationFacade>();
				for (IComponentHandle handle : missingComponentsForHierarchy.values()) {
					missingComponentsInHierarchies.add(new ConfigurationFacade(workspace, handle));
				}
				int direction = problemHandler.entireHierarchyNotInSnapshot(missingComponentsInHierarchies);
				switch (direction) {
				case 1: throw new OperationCanceledException();
				case 0:break;
				default: throw new FileSystemException(Messages.CreateSnapshotOperation_7);
				}
			}
			
			// Both maps are keyed by UUID, so a component in both is checked once.
			Map<UUID, IComponentHandle> toCheckforActiveChangeSets = new HashMap<UUID, IComponentHandle>(subcomponentsNotExcluded.size() + missingComponentsForHierarchy.size());
			toCheckforActiveChangeSets.putAll(subcomponentsNotExcluded);
			toCheckforActiveChangeSets.putAll(missingComponentsForHierarchy);
			
			checkingActiveChangeSets(true, toCheckforActiveChangeSets, progress.newChild(10));
			
			// Only non-excluded subcomponents get their pending changes checked in; hierarchy
			// components were only checked for active change sets.
			checkinPendingChanges(subcomponentsNotExcluded,false,true, progress.newChild(40));
			
    	} finally {
    		progress.done();
    	}
	}

	/**
	 * An empty map returns without work; otherwise each handle is wrapped as a facade for this
	 * workspace and passed to the inherited check-in, together with this operation's handler.
	 */
	private void checkinPendingChanges(Map<UUID, IComponentHandle> configurations, boolean locksAcquired, boolean subComponents, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		if (configurations.size() == 0) return;
		Set<ConfigurationFacade> facades = new HashSet<ConfigurationFacade>();
		for (IComponentHandle handle : configurations.values()) {
			facades.add(new ConfigurationFacade(workspace, handle));
		}
		
		checkinPendingChanges(facades, problemHandler, locksAcquired, subComponents, monitor);
	}

	/**
	 * Only components with at least one active change set are collected, so the handler is called
	 * only when there is something to report. inSubcomponents picks which handler method and
	 * failure message apply.
	 */
	private void checkingActiveChangeSets(boolean inSubcomponents, Map<UUID, IComponentHandle> configurations,IProgressMonitor monitor) throws FileSystemException {
		if (configurations.size() == 0) return;
		Map<ConfigurationFacade, Collection<IChangeSetHandle>> handles = new HashMap<ConfigurationFacade, Collection<IChangeSetHandle>>();
		for (IComponentHandle handle : configurations.values()) {
			List activeChangeSets = workspace.activeChangeSets(handle);
			if (!activeChangeSets.isEmpty()) {
				handles.put(new ConfigurationFacade(workspace, handle), activeChangeSets );
			}
		}
		if (!handles.isEmpty()) {
			// The sub-monitor is created only when a prompt will be shown, so an empty result
			// consumes no work from it.
			SubMonitor progress = SubMonitor.convert(monitor,10);
			if (inSubcomponents) {
				int direction = problemHandler.activeChangeSetsInSubcomponents(handles, progress.newChild(10));
				switch (direction) {
				case 1:throw new OperationCanceledException();
				case 0:break;
				default: throw new FileSystemException(Messages.CreateSnapshotOperation_3);
				}
			} else {
				int direction = problemHandler.activeChangeSetsInConfiguration(handles, progress.newChild(10));
				switch (direction) {
				case 1:throw new OperationCanceledException();
				case 0:break;
				default: throw new FileSystemException(Messages.CreateSnapshotOperation_6);
				}
				
			}
		}
	}

	/**
	 * Sorts every conflict report in the workspace by its component's UUID into root and
	 * subcomponent sets; a component found in neither map is ignored.
	 */
	private void checkingConflicts(final Map<UUID, IComponentHandle> rootComponentsNotExcluded, final Map<UUID, IComponentHandle> subcomponentsNotExcluded, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
		Set<ConfigurationFacade> conflictedRootConfigurations = new HashSet<ConfigurationFacade>();
		Set<ConfigurationFacade> conflictedSubcomponents = new HashSet<ConfigurationFacade>();
		
		Collection<IItemConflictReport> conflicts = workspace.conflictReport().conflicts();
		if (!conflicts.isEmpty()) {
			for (IItemConflictReport report : conflicts) {
				IComponentHandle component = report.getComponent();
				UUID itemId = component.getItemId();
				if (rootComponentsNotExcluded.get(itemId) != null) {
					conflictedRootConfigurations.add(new ConfigurationFacade(workspace,  component));
				}
				if (subcomponentsNotExcluded.get(itemId) != null) {
					conflictedSubcomponents.add(new ConfigurationFacade(workspace,  component));
				}
			}
		}
		
		// Sized 0, 10 or 20 depending on which sets are non-empty, though at most one prompt below
		// runs.
		SubMonitor progress = SubMonitor.convert(monitor, (conflictedRootConfigurations.isEmpty() ? 0 : 10) + (conflictedSubcomponents.isEmpty() ? 0 : 10)) ;
		// Root conflicts take precedence over subcomponent conflicts. Neither branch has a
		// continue case: 1 cancels, and any other value, including 0, fails, so conflicts always
		// stop the operation.
		if (!conflictedRootConfigurations.isEmpty() ) {
			int direction = problemHandler.conflictedConfigurations(conflictedRootConfigurations, progress.newChild(10));
			switch (direction) {
			case 1: throw new OperationCanceledException();
			default: throw new FileSystemException(Messages.CreateSnapshotOperation_1);
			}
		} else if (!conflictedSubcomponents.isEmpty() ) {
			int direction = problemHandler.conflictedConfigurationsInSubcomponents(conflictedSubcomponents, progress.newChild(10));
			switch (direction) {
			case 1: throw new OperationCanceledException();
			default: throw new FileSystemException(Messages.CreateSnapshotOperation_2);
			}
		}
	}

	/**
	 * Returns null until execute has created the baseline set.
	 */
	public IBaselineSetHandle getSnapshotCreated() {
		return snapshot;
	}

    /**
     * Queues every share of each affected sandbox for refresh, whatever configurations are listed
     * for it; progress is sized to the number of sandboxes.
     */
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor monitor) throws FileSystemException { 	
    	SubMonitor progress = SubMonitor.convert(monitor, Messages.CreateSnapshotOperation_REFRESHING_LOCAL_FILESYSTEM, affectedAreas.size());
    	for (Map.Entry<ISandbox,Set<ConfigurationFacade>> entry : affectedAreas.entrySet()) {
	        for(IShare share : entry.getKey().allShares(progress)) {
	        	refresher.addToRefresh(share.getShareable());
	        }
    	}
    }
    
    
    /**
     * Fills the output collections given by execute. Roots of the component hierarchy minus
     * excluded components become roots to snapshot. Readable subcomponents split by whether the
     * workspace holds them, and unreadable ones split by whether the workspace lists them as
     * unreadable. Two traversals then find excluded components that cut a hierarchy.
     */
    protected void getConfigurationsForSubcomponents(Collection<IComponentHandle> excludedComponents, Map<UUID, IComponentHandle> rootComponentsNotExcluded, Map<UUID, IComponentHandle> subcomponentsNotExcluded, 
    								Set<ConfigurationFacade> inaccessibleSubcomponentsInWorkspace, Set<ConfigurationFacade> inaccessibleSubcomponentsNotInWorkspace, Set<ConfigurationFacade> subcomponentsNotInWorkspace, Map<UUID, IComponentHandle> entireHierarchyNotInSnapshotConfiguration,
    								IProgressMonitor monitor) throws TeamRepositoryException {
    	// 15 units: 5 for the refresh and 10 for the fetch.
    	SubMonitor progress = SubMonitor.convert(monitor,15);
    	// Refreshed first so the component list, unreadable list and hierarchy below reflect the
    	// server.
    	workspace.refresh(progress.newChild(5));
    	Map<UUID, IComponentHandle> allComponentsInWorkspace = new HashMap<UUID, IComponentHandle>();
    	for (IComponentHandle handle : workspace.getComponents()) {
    		allComponentsInWorkspace.put(handle.getItemId(),handle);
    	}
	
		// with flag 4 the given components are the ones to include; everything else in the workspace is excluded
		if (((baselineSetFlag & 4) != 0) && !componentList.isEmpty()) {
			// With bit 4 and a non-empty list, the excludes are every workspace component not in
			// the list; for example, with A, B and C and a list of [B], A and C are excluded. With
			// an empty list, or without bit 4, the list itself is the exclusion list.
			Map<UUID, IComponentHandle> excludesMap =  new HashMap<UUID, IComponentHandle>();
			excludesMap.putAll(allComponentsInWorkspace);
			for (IComponentHandle includedComponent : componentList) {
				excludesMap.remove(includedComponent.getItemId());
			}
			excludedComponents.addAll(excludesMap.values());
		} else {
			excludedComponents.addAll(componentList);
		}
		
    	Set<UUID> allInaccessibleComponentsInWorkspace = new HashSet<UUID>();
    	// Unreadable workspace components, used below to tell inaccessible subcomponents in the
    	// workspace from those outside it.
    	for(IComponentHandle componentHandle : workspace.getUnreadableComponents()) {
    		allInaccessibleComponentsInWorkspace.add(componentHandle.getItemId());
    	}

		
    	IComponentHierarchyResult hierarchyResult = workspace.getComponentHierarchy(null);
    	Collection<IComponentHierarchyNode> roots = hierarchyResult.getRoots();
    	for (IComponentHierarchyNode node : roots) {
    		rootComponentsNotExcluded.put(node.getComponentHandle().getItemId(), node.getComponentHandle());
    	}
    	// Excluded components indexed by UUID, used to filter fetched subcomponents and to seed
    	// the second traversal.
    	Map<UUID, IComponentHandle> excludedConfigurations = new HashMap<UUID,IComponentHandle>();
    	for (IComponentHandle handle : excludedComponents) {
    		UUID itemId = handle.getItemId();
    		rootComponentsNotExcluded.remove(itemId);
    		excludedConfigurations.put(itemId, handle);
    	}
    	// Roots and excluded components also appearing in the flattened map are skipped by the
    	// containsKey checks below.
    	Map<UUID, IComponentHandle> subcomponentsToFetch = hierarchyResult.getFlattenedElementsMap();
    	if (!subcomponentsToFetch.isEmpty()) {
    		
    		// The permission-aware fetch returns readable items as retrieved and unreadable ones
    		// as missing, which drives the two loops below.
    		IFetchResult fetchResult = workspace.teamRepository().itemManager().fetchCompleteItemsPermissionAware(new ArrayList<IComponentHandle>(subcomponentsToFetch.values()),1, progress.newChild(10));
    		for (Object retrievedItem : fetchResult.getRetrievedItems()) {
    			if (retrievedItem instanceof IComponent) {
    				IComponent subcomponent = (IComponent)retrievedItem;
    				UUID subComponentUUID = subcomponent.getItemId();
					if (!rootComponentsNotExcluded.containsKey(subComponentUUID) && !excludedConfigurations.containsKey(subComponentUUID) ) {
    					if (allComponentsInWorkspace.keySet().contains(subComponentUUID)) {
    						subcomponentsNotExcluded.put(subComponentUUID, subcomponent);
    					} else {
    						subcomponentsNotInWorkspace.add(new ConfigurationFacade(workspace, subcomponent));
    					}
					}
    			}
    		}
    		// Missing items are subcomponents the user cannot read; they are not placed in
    		// subcomponentsNotExcluded.
    		for (Object missingItem : fetchResult.getMissingItems()) {
    			if (missingItem instanceof IComponentHandle) {
    				IComponentHandle subcomponent = (IComponentHandle)missingItem;
    				UUID subComponentUUID = subcomponent.getItemId();
   					if (!rootComponentsNotExcluded.containsKey(subComponentUUID) && !excludedConfigurations.containsKey(subComponentUUID) ) {
   						ConfigurationFacade configuration = new ConfigurationFacade(workspace, subcomponent);
    					if (allInaccessibleComponentsInWorkspace.contains(subcomponent.getItemId())) {
    						inaccessibleSubcomponentsInWorkspace.add(configuration);
    					} else {
    						inaccessibleSubcomponentsNotInWorkspace.add(configuration);
    					}
    				}
    			}
    		}
    	}
    	
    	// at this point we have root components, excluded components and subcomponents all with information.. However, the last is not completely accurate
    	Map<UUID, Collection<IComponentHandle>> subcomponentStructure = hierarchyResult.getParentToChildrenMap();
    	// First traversal: breadth-first from the non-excluded roots through children that are in
    	// the workspace. A child reached this way that is neither a root nor a non-excluded
    	// subcomponent is recorded as a hierarchy the snapshot would leave out; children outside
    	// the workspace are not descended into.
    	Queue<UUID> toBeVisited = NewCollection.arrayQueue();
       
    	Set<UUID> visited = new HashSet<UUID>();
    	for (IComponentHandle handle : rootComponentsNotExcluded.values()) {
    		toBeVisited.add(handle.getItemId());
    	}
    	while (!toBeVisited.isEmpty()) {
    		UUID componentId = toBeVisited.poll();
    		// The visited set prevents looping when a component appears under several parents.
    		visited.add(componentId);
    		Collection<IComponentHandle> subComponentsInHiearchy = subcomponentStructure.get(componentId);
    		if (subComponentsInHiearchy != null) {
    			for (IComponentHandle handle : subComponentsInHiearchy) {
    				UUID itemId = handle.getItemId();
    				if (!visited.contains(itemId)) {
    					if(allComponentsInWorkspace.containsKey(itemId)) {
    						if (!rootComponentsNotExcluded.containsKey(itemId) && !subcomponentsNotExcluded.containsKey(itemId)) {
    							entireHierarchyNotInSnapshotConfiguration.put(itemId, handle);
    						}
    						toBeVisited.add(itemId);
    					}
    				}
    			}
    		}
    	}

    	
    	// Second traversal starts from the excluded components, reusing the now-empty queue and
    	// the visited set from the first pass. A node with a child that is a non-excluded
    	// subcomponent has its id recorded here.
    	Set<UUID> configurations = new HashSet<UUID>();
    	
    	for (Map.Entry<UUID, IComponentHandle> entry : excludedConfigurations.entrySet()) {
    		toBeVisited.add(entry.getValue().getItemId());
    	}
    	
    	while (!toBeVisited.isEmpty()) {
    		UUID componentId = toBeVisited.poll();
    		visited.add(componentId);
    		Collection<IComponentHandle> subComponentsInHiearchy = subcomponentStructure.get(componentId);
    		if (subComponentsInHiearchy != null) {
    			for (IComponentHandle handle : subComponentsInHiearchy) {
    				UUID itemId = handle.getItemId();
    				if (!visited.contains(itemId)) {
    					if(subcomponentsNotExcluded.containsKey(itemId)) {
    						configurations.add(componentId);
    					}
    					// Unlike the first pass, this one does not require children to be in the
    					// workspace.
    					toBeVisited.add(itemId);
    				}
    			}
    		}
    	}
    	// Only recorded ids that are excluded components are kept. For example, if an excluded X
    	// has a child Y that is a non-excluded subcomponent, X is added; a non-excluded
    	// intermediate parent is dropped by the null check.
    	if (!configurations.isEmpty()) {
    		for (UUID uuid : configurations) {
    			IComponentHandle componentHandle = excludedConfigurations.get(uuid);
    			if (componentHandle != null) {
    				entireHierarchyNotInSnapshotConfiguration.put(uuid, componentHandle);
    			}
    		}
    	}
    }
}
