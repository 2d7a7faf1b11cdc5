/*
 * Keeps a live view of one component's change history in a repository workspace and tells history
 * listeners when it changes. Adding or removing a history listener runs updateAllocation, which
 * registers workspace, workspace-manager and item-change listeners only while at least one history
 * listener exists. Those listeners schedule a background job that runs update. update compares the
 * component's change-history and configuration times with those stored for the last published
 * snapshot, rebuilds the era descriptor when they differ, then trims the state cache from a sync
 * report or flushes it. The snapshot fields are guarded by this object's monitor, and the change
 * set bookkeeping by changeSetsMutex.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.era.EraSyncReport;
import com.ibm.team.filesystem.client.internal.namespace.ConflictInfo;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.ChangeListenerList;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.events.IChangeHistoryEvent;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public final class WorkspaceContext extends AbstractConfigurationContext {

	/**
	 * Read once at class load from a system property and true when the property is unset. When
	 * false, getConflictInfo skips the workspace conflict report and defers straight to the
	 * superclass.
	 */
	private static final boolean IS_HIGHLIGHT_ANCESTORS = Boolean.parseBoolean(System.getProperty(
			"com.ibm.team.scm.highlightAncestorInHistory", Boolean.toString(true)));
	private IWorkspaceConnection workspace;
	/**
	 * The resolved workspace item, which the constructor asserts is a shared item;
	 * workspaceSharedItemChangeListener is attached to it while allocated.
	 */
	private IWorkspace workspaceSharedItem;
	
	private IComponentHandle component;
	/**
	 * Last era descriptor stored by publishSnapshot; null until the first build, and compared by
	 * value to decide whether anything changed.
	 */
	private EraDescriptor lastSnapshot = null;
	/**
	 * Set whenever an update is requested or the listeners are dropped, so the next
	 * getCurrentEraDescriptor rebuilds instead of reusing lastSnapshot.
	 */
	private boolean lastSnapshotDirty;
	/**
	 * Change-history time captured at the start of the build that produced lastSnapshot; update
	 * compares the current time against it.
	 */
	private ISyncTime lastSyncTime;
	/**
	 * Whether this list is empty decides allocation, and updateAllocation also uses it as its
	 * lock.
	 */
	private ChangeListenerList historyListeners= new ChangeListenerList();
	/**
	 * True while the event listeners are registered; update does nothing while it is false.
	 */
	private boolean allocated = false;
	/**
	 * Generic event names on the workspace connection that feed workspaceListener while allocated.
	 */
	private final static String  eventsToListenTo[] = new String[]{ "com.ibm.team.scm.Commit",
																    "com.ibm.team.scm.ChangeHistoryEvent.Deliver",
																    "com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets",
																    "com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined",
																    "com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet",
																    "com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet",
																    "components",
																    "bases" };
	private final static String  workspaceManagerEventsToListTo[] = new String[]{ "suspended" };

	public static boolean TRACE_CONTEXT = false;
	/**
	 * Both flags copy TRACE_CONTEXT when the class is initialised, so changing TRACE_CONTEXT later
	 * does not change them.
	 */
	public static boolean TRACE_INCOMING_EVENTS = TRACE_CONTEXT;
	public static boolean TRACE_LISTENERS = TRACE_CONTEXT;
	
	
	/**
	 * Only change-history and property-change events reschedule the update job; other event types
	 * in the batch are ignored. Because a job that is already waiting is not queued twice, a burst
	 * of events usually collapses into one update run.
	 */
	private IListener workspaceListener = new IListener() {
		
		@Override
		public void handleEvents(List events) {
			for (Iterator iter = events.iterator(); iter.hasNext();) {
				IEvent event = (IEvent) iter.next();
				if ((event instanceof IChangeHistoryEvent) || (event instanceof PropertyChangeEvent)) {
					if (TRACE_INCOMING_EVENTS) trace("Workspace event recieved");
					updateWorkspaceJob.schedule();
				}
			}
		}
	};
	/**
	 * Lock for oldAfterStates and knownActiveChangeSets, kept separate from this object's monitor,
	 * which guards the snapshot fields.
	 */
	private Object changeSetsMutex = new Object();
	/**
	 * After states of the active change sets as of the last updateActiveChangeSets call; the next
	 * call diffs its new set against this one.
	 */
	private Set oldAfterStates = Collections.EMPTY_SET;
	/**
	 * Active change sets that currently carry changeSetListener. It starts as the immutable empty
	 * set and is only ever replaced by a new HashSet, never modified in place.
	 */
	private Set<IChangeSet> knownActiveChangeSets = Collections.EMPTY_SET;
	
	/**
	 * A system job, since the constructor calls setUser(false). A repository failure is logged and
	 * the job still returns OK, so no failure status reaches the job framework.
	 */
	private Job updateWorkspaceJob = new Job(Messages.WorkspaceContext_3) {
		
		@Override
		protected IStatus run( IProgressMonitor monitor ) {
			try {
				update(false,monitor);
			} catch (TeamRepositoryException e) {
				LoggingHelper.error("com.ibm.team.filesystem.client", Messages.WorkspaceContext_2, e);
			}
			return Status.OK_STATUS;
		}
	};

	/**
	 * Cached lazily by getConfiguration; it stays null while the component is missing, so the
	 * lookup is tried again on the next call.
	 */
	private IConfiguration configuration;
	private String name;
	
	/**
	 * Events without a before state are ignored; any other change to a watched change set
	 * reschedules the update job.
	 */
	private ISharedItemChangeListener changeSetListener = new ISharedItemChangeListener() {
		
		@Override
		public void itemsChanged(List events) {
			for (Iterator iter = events.iterator(); iter.hasNext();) {
				ISharedItemChangeEvent event = (ISharedItemChangeEvent) iter.next();
				if (event.getBeforeState() != null) {
					if (TRACE_INCOMING_EVENTS) trace("Change set event recieved");
					updateWorkspaceJob.schedule();
				}				
			}
		}
	};
	/**
	 * Every event on the workspace item reschedules the update job, whatever it changed.
	 */
	private ISharedItemChangeListener workspaceSharedItemChangeListener = new ISharedItemChangeListener () {

		@Override
		public void itemsChanged( List events ) {
			for (Object next : events) {
				ISharedItemChangeEvent sharedEvent = (ISharedItemChangeEvent)next;
				if (TRACE_INCOMING_EVENTS) trace("Workspace shared item event recieved");
				updateWorkspaceJob.schedule();
			}
		}};

	/**
	 * Configuration time that goes with lastSnapshot; update compares the current configuration
	 * time against it.
	 */
	private ISyncTime lastConfigurationTime;
		
	
	/**
	 * Takes its display name from the fetched component through ContextNameUtil.
	 */
	public WorkspaceContext(IWorkspaceConnection workspace, IComponent component) {
		this(workspace, ItemId.forItem(component), ContextNameUtil.getContextName(workspace, component));
	}
	
	protected void trace(String string) {
		if (TRACE_CONTEXT) {
			System.out.println("[WorkspaceContext " + getName() + "]: " + string);
		}
	}

	/**
	 * The namespace is keyed by repository, resolved workspace id and component id. The assertion
	 * fails if the resolved workspace is not a shared item.
	 */
	public WorkspaceContext(IWorkspaceConnection workspace, ItemId<IComponent> componentId, String name) {
		super(WorkspaceNamespace.create(workspace.teamRepository(), ItemId.forItem(workspace.getResolvedWorkspace()), componentId));
		this.workspace = workspace;
		this.component = (IComponentHandle) componentId.toHandle();
		this.updateWorkspaceJob.setUser(false);
		this.name = name;
		this.configuration = null;
		this.workspaceSharedItem = workspace.getResolvedWorkspace();
		Assert.isTrue(ClientRepositoryUtil.isSharedItem(workspace.teamRepository(), workspaceSharedItem));
	}

	@Override
	public IConnection getConnection() {
		return workspace;
	}
	
	public WorkspaceNamespace getWorkspaceNamespace() {
		return (WorkspaceNamespace) getNamespace();
	}

	public IWorkspaceConnection getWorkspace() {
		return workspace;
	}

	@Override
	public ItemId<IComponent> getComponent() {
		return new ItemId<IComponent>(component);
	}
	
	/**
	 * The whole progress budget goes to fetching the component, which is needed only to build the
	 * display name. A component that is no longer found gives a null component to ContextNameUtil.
	 */
	public static WorkspaceContext create(IWorkspaceConnection workspace, ItemId<IComponent> componentId,
			IProgressMonitor monitor)  throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		IComponent component  = null;
		try {
			component = RepoFetcher.fetchCurrent(workspace.teamRepository(), componentId, progress.newChild(100));
		} catch (ItemNotFoundException e) {
			// element may have been removed, use default name
		}
		return new WorkspaceContext(workspace, componentId, ContextNameUtil.getContextName(workspace, component));
	}

	/**
	 * Rebuilds the snapshot after an event or a refresh and brings the state cache in line. When
	 * both previous eras match, it drops cached states for items in outgoing changes and stores
	 * the after states of incoming changes; otherwise it flushes the whole cache. It then
	 * recomputes the active change sets and notifies listeners.
	 */
	private void update(boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// With no history listeners there is no one to notify, so the snapshot and cache are left
		// alone.
		if (! allocated) return;
		ISyncTime configTime = getConfigurationTime();
		ISyncTime changeHistoryTime = getChangeHistoryTime();
		EraDescriptor oldSnapshot = null;
		synchronized (this) {
			// Marked dirty before the time check, so even when update returns early the next
			// getCurrentEraDescriptor builds a fresh history.
			lastSnapshotDirty = true;
			// Returns when both times match the published ones, and two nulls count as a match.
			// For example, if only the configuration time moved, the check fails and the rebuild
			// goes ahead.
			if (compareTimes(changeHistoryTime,lastSyncTime) && compareTimes(configTime,lastConfigurationTime)) return;
			oldSnapshot = lastSnapshot;
		}
		// force update;
		EraDescriptor newSnapshot = getCurrentEraDescriptor(refresh, progress.newChild(48));
		// An equal snapshot means the rebuild found nothing new, so the cache and listeners are
		// left as they are.
		if (NullUtil.equals(oldSnapshot, newSnapshot)) return;
	
		// Without both snapshots, or with nothing cached, there is no base to diff from, so the
		// whole cache is flushed.
		if (newSnapshot == null || oldSnapshot == null || stateCacheEmpty()) {
			flushStateCache();
		} else {
			EraDescriptor newPrevious = newSnapshot.getPreviousEra(null);
			EraDescriptor oldPrevious = oldSnapshot.getPreviousEra(null);
			
			// The incremental path needs both snapshots to sit on the same previous era; a
			// different previous era means the base moved, and the cache is flushed instead.
			if (NullUtil.equals(newPrevious,oldPrevious)) {
				EraSyncReport syncReport = oldSnapshot.compare(newSnapshot, progress.newChild(10));
				// discard items of outgoing changes, then update states of incoming changes
				Set<StateId<IVersionable>> discardedStates = syncReport.getOutgoing().getAfterStates(getRepository(),progress.newChild(10));			
				Set<ItemId<IVersionable>> discardedItems = new HashSet<ItemId<IVersionable>>();
				for (Iterator iterator = discardedStates.iterator(); iterator.hasNext();) {
					StateId<IVersionable> nextState = (StateId<IVersionable>) iterator.next();
					discardedItems.add(nextState.getItemId());
				}
				discardStates(discardedItems);		
				Set<StateId<IVersionable>> changedStates = syncReport.getIncoming().getAfterStates(getRepository(),progress.newChild(10));		
				updateStates(changedStates);
			} else {
				flushStateCache();				
			}
		}
		// Its returned set of changed item ids is not used here; the call is made to refresh
		// oldAfterStates and the change set listeners.
		updateActiveChangeSets(progress.newChild(10));
		
		historyListeners.notifyListeners(this,PROP_HISTORY);
	}

	/**
	 * Returns null when the component is not in the workspace, and compareTimes treats two nulls
	 * as equal.
	 */
	private ISyncTime getConfigurationTime() throws ComponentNotInWorkspaceException {
		try {
			return workspace.getComponentInfo(component).configurationTime();
		} catch (ComponentNotInWorkspaceException e) {
			return null;
		}
	}

	private ISyncTime getChangeHistoryTime() throws ComponentNotInWorkspaceException {
		try {
			return workspace.getComponentInfo(component).changeHistoryTime();
		} catch (ComponentNotInWorkspaceException e) {
			return null;
		}
	}

	/**
	 * Fetches the current active change sets, collects the after state of every change they hold,
	 * and diffs that set against oldAfterStates. While allocated it also moves changeSetListener
	 * from change sets that stopped being active to those that became active. Returns the item ids
	 * of after states that newly appeared.
	 */
	private Set updateActiveChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<ItemId<IChangeSet>> activeChangeSetIds = getActiveChangeSets();
		Collection<IChangeSet> activeChangeSets = RepoFetcher.fetchCurrents(getRepository(), activeChangeSetIds, progress.newChild(50)).values();
		// Compute after states for the active change sets
		HashSet afterStates = new HashSet();
		for (Iterator iter = activeChangeSets.iterator(); iter.hasNext();) {
			IChangeSet next = (IChangeSet) iter.next();
			// The fetched map may hold null values, so those entries are skipped.
			if (next == null) continue;
			for (Iterator iterator = next.changes().iterator(); iterator.hasNext();) {
				IChange change = (IChange) iterator.next();
				afterStates.add(ChangeSetUtil.getAfterState(change));
			}
		}
        SetDiff changedStates;
        synchronized (changeSetsMutex) {
        	// Compute diff
     		changedStates = SetDiff.computeDiff(oldAfterStates, afterStates);
		    oldAfterStates = afterStates;
		    // Listeners are swapped only while allocated; otherwise knownActiveChangeSets keeps
		    // its previous contents.
		    if (allocated) {
		    	SetDiff changedChangeSets = SetDiff.computeDiff(knownActiveChangeSets, activeChangeSets);
		    	if (!changedChangeSets.isEmpty()) {
		    		for (Iterator iterator = changedChangeSets.getRemovals().iterator(); iterator.hasNext();) {
						IChangeSet next = (IChangeSet) iterator.next();
						if (next != null) getRepository().itemManager().removeItemChangeListener(next, changeSetListener);
					}
		    		for (Iterator iterator = changedChangeSets.getAdditions().iterator(); iterator.hasNext();) {
						IChangeSet next = (IChangeSet) iterator.next();
						if (next != null) getRepository().itemManager().addItemChangeListener(next, changeSetListener);
					}
		    		// A fresh set replaces the old one, so the field never holds the immutable
		    		// empty set again once a change is seen.
		    		knownActiveChangeSets = new HashSet<IChangeSet>();
		    		knownActiveChangeSets.addAll(activeChangeSets);			
		    	}
		    }
		    ;
        }
  		// Only added after states are turned into ids; states that disappeared are not included.
  		HashSet changedItemIds = new HashSet();
		changedItemIds.addAll(ItemLists.statesToIds(changedStates.getAdditions()));
		return changedItemIds;
	}

	/**
	 * Returns an empty list when the component is absent from the workspace or the connection
	 * rejects it with IllegalArgumentException.
	 */
	public List<ItemId<IChangeSet>> getActiveChangeSets() throws TeamRepositoryException {
		try {
			if (ConnectionUtil.hasComponent(workspace, new ItemId<IComponent>(component))) {
				return ItemLists.handlesToIds(workspace.activeChangeSets(component));				
			}
		} catch (IllegalArgumentException e) {
		} catch (ComponentNotInWorkspaceException e) {
		}
		return new ArrayList<ItemId<IChangeSet>>();
	}
	
	/**
	 * Resolves the component's configuration once and caches it. A repository failure is rethrown
	 * as a RuntimeException, and a missing component leaves null.
	 */
	@Override
	public IConfiguration getConfiguration() {
		if (configuration == null) {
			try {
				if (ConnectionUtil.hasComponent(workspace, new ItemId<IComponent>(component))) {
					configuration = workspace.configuration(component);
				}
			} catch (IllegalArgumentException e) {
			} catch (ComponentNotInWorkspaceException e) {
			} catch (TeamRepositoryException e) {
				// FIXME: LOG
				throw new RuntimeException(e);
			} 
		}
		return configuration;
	}
	
	/**
	 * Locking on historyListeners keeps concurrent add and remove calls from interleaving allocate
	 * and deallocate. For example, adding the first listener allocates, a second add changes
	 * nothing, and removing the last one deallocates.
	 */
	private void updateAllocation() {
		boolean shouldAllocate = false;
		synchronized (historyListeners) {
			if  (!historyListeners.isEmpty()) shouldAllocate = true;
			if (shouldAllocate != allocated) {
				if (shouldAllocate) {
					allocate();
				} else {
					deallocate();
				}
				allocated = shouldAllocate;
			}
		}
	}
	
	/**
	 * Besides the generic and workspace-item listeners, it reattaches changeSetListener to every
	 * change set still in knownActiveChangeSets.
	 */
	private void allocate() {
		if (TRACE_LISTENERS) trace("Allocated");
		for (int i = 0; i < eventsToListenTo.length; i++) {
			String next = eventsToListenTo[i];
			workspace.addGenericListener(next, workspaceListener);
 		}
		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(getRepository());
		for (int i = 0; i < workspaceManagerEventsToListTo.length; i++) {
			String next = workspaceManagerEventsToListTo[i];
			wm.addGenericListener(next, workspaceListener);
		}
		getRepository().itemManager().addItemChangeListener(workspaceSharedItem, workspaceSharedItemChangeListener);
		synchronized (changeSetsMutex) {
			for (Iterator iterator = knownActiveChangeSets.iterator(); iterator.hasNext();) {
				IChangeSet knownChangeSet = (IChangeSet) iterator.next();
				getRepository().itemManager().addItemChangeListener(knownChangeSet, changeSetListener);
			}
		}
	}
	
	/**
	 * Mirrors allocate. Marking the snapshot dirty means a later allocation rebuilds history
	 * instead of trusting a snapshot that no events kept current.
	 */
	private void deallocate() {
		if (TRACE_LISTENERS) trace("Deallocated");
		for (int i = 0; i < eventsToListenTo.length; i++) {
			String next = eventsToListenTo[i];
			workspace.removeGenericListener(next, workspaceListener);
		}
		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(getRepository());
		for (int i = 0; i < workspaceManagerEventsToListTo.length; i++) {
			String next = workspaceManagerEventsToListTo[i];
			wm.removeGenericListener(next, workspaceListener);
		}
		getRepository().itemManager().removeItemChangeListener(workspaceSharedItem, workspaceSharedItemChangeListener);
		synchronized (changeSetsMutex) {
			for (Iterator iterator = knownActiveChangeSets.iterator(); iterator.hasNext();) {
				IChangeSet knownChangeSet = (IChangeSet) iterator.next();
				getRepository().itemManager().removeItemChangeListener(knownChangeSet, changeSetListener);
			}
		}
		lastSnapshotDirty = true;
	}
		
	/**
	 * Passes straight through to the superclass and adds no behaviour.
	 */
	public <T extends IItem> Map<ItemId<T>, T> fetchCurrents( List<ItemId<T>> itemIds, FetchProfile profile,  boolean refresh, IProgressMonitor monitor ) throws TeamRepositoryException {
		Map<ItemId<T>, T> currents = super.fetchCurrents(itemIds, profile, refresh, monitor);
		return currents;
	}
	
    /**
     * Passes straight through to the superclass and adds no behaviour.
     */
    @Override
	public <T extends IItem> Map<ItemId<T>, StateId<T>> getStates( Collection<ItemId<T>> itemIds,  boolean shouldRefresh, IProgressMonitor rep ) throws TeamRepositoryException {
    	Map<ItemId<T>, StateId<T>> result = super.getStates(itemIds, shouldRefresh, rep);
		return result;
	}
    
	/**
	 * Reuses lastSnapshot unless there is none, a refresh was asked for, or it is marked dirty. A
	 * rebuild reads both times before and after createLiveHistory, and if a commit lands during
	 * the build the times differ and the loop builds again. Either way the result goes through
	 * publishSnapshot.
	 */
	private EraDescriptor getCurrentEraDescriptor(boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		EraDescriptor last = null;
		boolean dirty;
		synchronized (this) {
			last = lastSnapshot;
			dirty = (refresh || lastSnapshotDirty);
		}
		ISyncTime syncTimeStart = null;
		ISyncTime configurationTime = null;
		if (last == null || dirty) {
			try {
				// retry until the times are unchanged across building the history
				while(true) {
					syncTimeStart = workspace.getComponentInfo(component).changeHistoryTime();
					configurationTime =  workspace.getComponentInfo(component).configurationTime();
					last = EraDescriptor.createLiveHistory(getWorkspaceNamespace(), refresh, progress.newChild(60));
					ISyncTime syncTimeEnd = workspace.getComponentInfo(component).changeHistoryTime();
					ISyncTime configurationTimeEnd = workspace.getComponentInfo(component).configurationTime();
										
					if (compareTimes(syncTimeStart, syncTimeEnd) && compareTimes(configurationTime, configurationTimeEnd)) break;
				}
			} catch (IllegalArgumentException e) {
				// A component the connection rejects or that is not in the workspace yields an
				// empty era instead of an exception.
				last = EraDescriptor.createEmptyEra(workspace.teamRepository(), ItemUtil.getComponent(component));
				
			} catch (ComponentNotInWorkspaceException e) {
				last = EraDescriptor.createEmptyEra(workspace.teamRepository(), ItemUtil.getComponent(component));
			}
		} 
		// Guarantees a non-null result for callers and for publishSnapshot.
		if (last == null) last =  EraDescriptor.createEmptyEra(workspace.teamRepository(), ItemUtil.getComponent(component));
		// On the reuse path both times are still null, but publishSnapshot stores them only when
		// the descriptor differs from lastSnapshot, which it does not here.
		publishSnapshot(syncTimeStart,configurationTime,last,progress.newChild(40));
		return last;
	}

	/**
	 * Two nulls are equal, and one null is unequal. Two non-null times are equal when their string
	 * forms match, so two times that print the same are treated as the same.
	 */
	private boolean compareTimes(ISyncTime syncTimeStart, ISyncTime syncTimeEnd) {
		if (syncTimeStart == null || syncTimeEnd == null) {
			if (syncTimeStart == syncTimeEnd) return true;
			else return false;
		}
		return syncTimeStart.toString().equals(syncTimeEnd.toString());
	}

	/**
	 * Stores the snapshot and its times, clears the dirty flag, and notifies listeners, but only
	 * when the descriptor differs from lastSnapshot. The change set refresh and notification run
	 * outside the lock.
	 */
	private void publishSnapshot(ISyncTime syncTime, ISyncTime configurationTime, EraDescriptor last, IProgressMonitor monitor) throws TeamRepositoryException {
		boolean dirty = false;
		synchronized (this) {
			if (!NullUtil.equals(lastSnapshot, last)) {
				lastSnapshot = last;
				lastSnapshotDirty = false;
				lastConfigurationTime = configurationTime;
				lastSyncTime = syncTime;
				dirty = true;
			}
		}
		if (dirty) {
			updateActiveChangeSets(monitor);
			historyListeners.notifyListeners(this,PROP_HISTORY);
		}
	}
	
		
	/**
	 * Flushes cached states, refreshes the connection (ignoring an item that is no longer found)
	 * and forces a rebuild through update. update still returns early when not allocated or when
	 * both times match the published ones.
	 */
	@Override
	public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
		super.refresh(monitor);
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		flushStateCache();
		try {
			workspace.refresh(progress.newChild(20));
		} catch (ItemNotFoundException e) {
		}
		synchronized (this) {
			lastSnapshotDirty = true;
		}
		update(true,progress.newChild(80));
	}

	/**
	 * Adding the first listener registers the event listeners.
	 */
	@Override
	public void addHistoryListener(IChangeListener toAdd) {
		if (TRACE_LISTENERS) trace("History listener added");
		historyListeners.add(toAdd);
		updateAllocation();
	}
	
	/**
	 * Removing the last listener unregisters them and marks the snapshot dirty.
	 */
	@Override
	public void removeHistoryListener(IChangeListener toRemove) {
		if (TRACE_LISTENERS) trace("History listener removed");
		historyListeners.remove(toRemove);
		updateAllocation();
	}
	
	/**
	 * Returns the cached snapshot unless it is missing or dirty, so repeated calls are cheap
	 * between events.
	 */
	@Override
	public EraDescriptor getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
		return getCurrentEraDescriptor(false,monitor);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isLive() {
		return true;
	}
	
	/**
	 * Asks the file system view of this workspace which change sets account for the given file
	 * state within this component.
	 */
	@Override
	public List<ItemId<IChangeSet>> getBlame(StateId<IFileItem> fileItemHandle, ItemId<IChangeSet> changeSetHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		IFileSystemView fsview = FileSystemCore.getFileSystemManager(workspace.teamRepository()).getFileSystemView(workspace);
		return ItemLists.handlesToIds(fsview.getBlame(component,
								      (IFileItemHandle) fileItemHandle.toHandle(),
								      (IChangeSetHandle) changeSetHandle.toHandle(),
								      monitor));
	}
	
	/**
	 * Creates a change set in this component; makeCurrent is passed through to the workspace
	 * connection.
	 */
	public ItemId<IChangeSet> createChangeSet(String optionalComment, boolean makeCurrent, IProgressMonitor monitor) throws TeamRepositoryException {
		return ItemId.<IChangeSet>create(workspace.createChangeSet(component,optionalComment, makeCurrent, monitor));
	}

	public void close(List<ItemId<IChangeSet>> changeSetList, IProgressMonitor monitor) throws TeamRepositoryException {
		workspace.ensureClosed(ItemLists.idsToHandles(changeSetList), monitor);
	}

	public void close(ItemId<IChangeSet> changeSet, IProgressMonitor monitor) throws TeamRepositoryException  {
		close(Collections.singletonList(changeSet), monitor);
	}

	/**
	 * Uses an empty exclusion list.
	 */
	public BaselineContext createBaseline(String name, String comment, IProgressMonitor monitor) throws TeamRepositoryException {
		return createBaseline(Collections.EMPTY_LIST, name, comment, monitor);
	}

	/**
	 * Creates the baseline on this component through the workspace connection and wraps the
	 * returned connection in a BaselineContext.
	 */
	public BaselineContext createBaseline(List<ItemId<IChangeSet>> changeSetsToExclude, String name, String comment, IProgressMonitor monitor)  throws TeamRepositoryException {
		IBaselineConnection connection = workspace.createBaseline(component, name, comment, monitor);
		return new BaselineContext(connection);
	}
	
	public ItemId<IComponent> getComponentId() {
		return getWorkspaceNamespace().getComponentId();
	}

	public Collection<ItemId<IChangeSet>> getSuspended() throws TeamRepositoryException {
		return ItemLists.handlesToIds(getWorkspace().suspendedChangeSets());
	}

	/**
	 * Keeps the change sets the workspace does not already hold, one server query and one progress
	 * tick per change set. For example, three ids with one already accepted return the other two,
	 * in input order.
	 */
	public List<ItemId<IChangeSet>> filterChangeSetsInHistory(List<ItemId<IChangeSet>> changeSets, IProgressMonitor newChild) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(newChild, changeSets.size());
		List<ItemId<IChangeSet>> filtered = NewCollection.arrayList();
		for (ItemId<IChangeSet> next : changeSets) {
			if (! getWorkspace().hasChangeSets(Collections.singletonList(next.toHandle()), progress.newChild(1))) {
				filtered.add(next);
			}
		}
		return filtered;
	}

	/**
	 * Does nothing if the current change set is still active. Otherwise it refreshes the workspace
	 * and makes the first active change set current, or creates an empty-comment change set as the
	 * current one when none is active.
	 */
	public void ensureActiveChangeSet(IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ItemId<IChangeSet> changeSetId = getCurrentChangeSet();
		IChangeSet changeSet;
		try {
			// Fetched with refresh on, so isActive reflects the server and not a cached copy; an
			// id that is not found counts as having no current change set.
			changeSet = RepoFetcher.fetchCurrent(getRepository(), changeSetId, true, progress.newChild(10));
		} catch(ItemNotFoundException e) {
			changeSet = null;
		}
		if (changeSet != null && changeSet.isActive()) return;
		workspace.refresh(progress.newChild(20));
		List<ItemId<IChangeSet>> activeChanges = getActiveChangeSets();
		if (activeChanges.isEmpty()) {
			createChangeSet("", true, progress.newChild(70));
		} else {
			ItemId<IChangeSet> newChangeSet = activeChanges.iterator().next();
			setCurrentChangeSet(newChangeSet, progress.newChild(70));
		}		
	}

	public void setCurrentChangeSet(ItemId<IChangeSet> changeSet, IProgressMonitor monitor) throws TeamRepositoryException {
		workspace.setCurrentChangeSet((IChangeSetHandle) changeSet.toHandle(), monitor);
	}

	public ItemId<IChangeSet> getCurrentChangeSet() {
		return ChangeSetUtil.getChangeSet(workspace.getCurrentChangeSet(component));
	}
	
	public IComponentHandle getComponentHandle() {
		return component;
	}

	/**
	 * Returns an empty list when the component's change history cannot be obtained.
	 */
	@Override
	public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, boolean searchIntermediates, int maxResults, IProgressMonitor monitor)
		throws TeamRepositoryException {
		IChangeHistory changeHistory = getChangeHistory();
		if (changeHistory == null){
			return Collections.emptyList();
		}
		return EraDescriptor.getDeliveryInfo(changeHistory, item, maxResults, monitor);
	}
	
	/**
	 * Returns null when the component is rejected, not found, or not in the workspace.
	 */
	@Override
	public IChangeHistory getChangeHistory() {
		try {
			return workspace.changeHistory(component);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (ItemNotFoundException e) {
			return null;
		} catch (ComponentNotInWorkspaceException e) {
			return null;
		}
	}
	
	public void discard(Collection<ItemId<IChangeSet>> toDiscard, IProgressMonitor monitor) throws TeamRepositoryException {
		workspace.discardChangeSets(false, ItemLists.idsToHandles(toDiscard), monitor);
	}
	
	/**
	 * Scans this component's conflict report for an entry whose item UUID matches, and returns the
	 * first match. With no match, or with highlighting turned off, it defers to the superclass.
	 */
	@Override
	public ConflictInfo getConflictInfo(ItemId<?> item) throws TeamRepositoryException {
		if (IS_HIGHLIGHT_ANCESTORS) {
			IUpdateReport conflictReport = workspace.conflictReport(component);
			if (! conflictReport.conflicts().isEmpty()) {
				for (Iterator iterator = conflictReport.conflicts().iterator(); iterator.hasNext();) {
					IItemConflictReport icr = (IItemConflictReport) iterator.next();	
					if (icr.item().getItemId().equals(item.getItemUUID())) {
						return new ConflictInfo(icr);
					}
				}
			}
		}
		return super.getConflictInfo(item);
	}
}
