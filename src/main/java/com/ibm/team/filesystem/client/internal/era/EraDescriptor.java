package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.client.internal.FunctionCache;
import com.ibm.team.filesystem.client.internal.namespace.ConflictInfo;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraCache;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.internal.ClientChangeHistoryProxy;
import com.ibm.team.scm.client.internal.Connection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An ERA is a subset of the list change sets (and their deliveries) that describes a logic point in
 * time in workspace history. An ERA can be a static set of changes (i.e. a linear region of
 * history) or it can include active changes and therefore be double-ended.
 */
public abstract class EraDescriptor {

	/**
	 * This serves as a cache key for FunctionCache. Equal era and parent pairs share one cached
	 * child map, so equals and hashCode depend on both fields.
	 */
	private static final class ChildComputer implements IRemoteFunction<Map<String, ItemId<IVersionable>>> {
		private EraDescriptor era;
		private ItemId<IFolder> parent;

		public ChildComputer(EraDescriptor era, ItemId<IFolder> parent) {
			this.era = era;
			this.parent = parent;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((era == null) ? 0 : era.hashCode());
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChildComputer other = (ChildComputer) obj;
			if (era == null) {
				if (other.era != null)
					return false;
			} else if (!era.equals(other.era))
				return false;
			if (parent == null) {
				if (other.parent != null)
					return false;
			} else if (!parent.equals(other.parent))
				return false;
			return true;
		}

		@Override
		public Map<String, ItemId<IVersionable>> compute(IProgressMonitor monitor) throws TeamRepositoryException {
			// Delegates to the era's uncached lookup. fetchChildren is the only path that runs
			// this through the cache.
			return era.doFetchChildren(parent, monitor);
		}
	}

//primitive methods, meant to be overridden by impls
	
	public abstract ItemId<IComponent> getComponent();
	
	public abstract ITeamRepository getRepository();
	
	/**
	 * Fetch the previous ERA, if any. Implementations should provide a shared cache to
	 * reduce network usage.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public abstract EraDescriptor getPreviousEra(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 *<b>Suggested use:</b> getDeliveries and call {@link DeliveryInfo#getChangeSetList(List)} rather than using this method if the change set handles are
	 * not subsequently paired with their deliveries.<p>
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public final List<ItemId<IChangeSet>> getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
		return DeliveryInfo.getChangeSetList(getDeliveries(monitor));
	}

	/**
	 * Compute the change sets constituting this era. Implementations should provide a shared cache to
	 * reduce network usage.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public abstract List<DeliveryInfo> getDeliveries(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Retrieve a map of the currently active change sets along with their states.
	 * @return
	 */
	public abstract Map<ItemId<IChangeSet>, StateId<IChangeSet>> getActiveChangeSetStates();

//allocators	
	/**
	 * Basic allocator. Use this for creating new impls, subclasses may want to call
	 * this or may want to re-implement to avoid overridden methods but have access
	 * to implementation fields.<p>
	 * 
	 * @param repository
	 * @param previous If null, no previous era
	 * @return
	 */
	public static EraDescriptor create(ITeamRepository repository, EraDescriptor previous, List<DeliveryInfo> changeSets, ItemId<IComponent> component, IRemoteFunction<ItemId<IFolder>> rootComputer) {
		// The whole change list is used and starts with no active change sets.
		return ClientEraDescriptor.createDescriptor(repository, previous, changeSets, Collections.EMPTY_MAP, 0, changeSets.size(), component, rootComputer);
	}
	
	/**
	 * Create an instance of an empty era.
	 * 
	 */
	
	public static EraDescriptor createEmptyEra(ITeamRepository repository, ItemId<IComponent> component) {
		return new EmptyEraDescriptor(repository, component);
	}
	
	public abstract IChangeHistory getChangeHistory();

	public final EraDescriptor discardLast(IProgressMonitor monitor) throws TeamRepositoryException {
		return discardLast(1, monitor);
	}

	/**
	 * Create an instance that represents a static era.
	 * @param history Must not be null or live history.
	 * @return
	 */
	public static EraDescriptor createStaticDescriptor(IChangeHistory history) {
		if(history == null) {
			throw new IllegalArgumentException("history must not be null");
		}
		// A live history can still change, so it is refused. A static era must describe a fixed
		// region of history.
		if(history.isLive()) {
			throw new IllegalArgumentException("Era must not be live");
		}
		return new StaticEraDescriptor(history);
	}
	
	/**
	 *  Create an instance that represents a static era.
	 * 
	 * @param workspace Workspace component. Must not be null.
	 * @param era ChangeHistoryId to fetch history from. Must not be null.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public static EraDescriptor createStaticDescriptor(WorkspaceNamespace workspace, ChangeHistoryHandle era, IProgressMonitor monitor) throws TeamRepositoryException {
		Connection connection = (Connection) workspace.getConnection(monitor);
		ClientChangeHistoryProxy history = new ClientChangeHistoryProxy(connection, (IComponentHandle) workspace.getComponentId().toHandle(), era);
		return createStaticDescriptor(history);
	}

	/**
	 * Create an instance that represents the live era of the passed
	 * workspace.
	 * <p>
	 * May return a static ERA or an empty ERA.
	 * 
	 * @param workspace
	 * @param refresh
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static EraDescriptor createLiveHistory(WorkspaceNamespace workspace, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor,  100);
		if(workspace == null) {
			throw new IllegalArgumentException("history must not be null");
		}
		try {
			ITeamRepository repo = workspace.getRepository();
			// This uses the raw monitor rather than progress, so this fetch is not counted in
			// progress's 100 units.
			LiveChangeHistoryCache.CachedChangeHistory cachedHistory = LiveChangeHistoryCache.fetchRecent(workspace, monitor);
			List<DeliveryInfo> changeSets = cachedHistory.getRecent();
			IChangeHistory previous = cachedHistory.getPrevious();
			IChangeHistory history = cachedHistory.getCurrent();
			// Without a previous history, an empty era ends the chain, so walks over previous eras
			// terminate.
			EraDescriptor previousSnapshot = previous == null ? EraDescriptor.createEmptyEra(repo, workspace.getComponentId()) : createStaticDescriptor(previous);
			
			// With no change sets or no current history, the previous snapshot stands for the
			// whole live era, and the fetch of change set states is skipped.
			if(changeSets.isEmpty() || history == null) { //empty era only with previous added, avoids a network call
				return previousSnapshot;
			}
			return createWithActiveChanges(changeSets, repo, previousSnapshot, workspace.getComponentId(), refresh, new EraRootComputer(history), progress);
		} catch (ComponentNotInWorkspaceException w) {
			return createEmptyEra(workspace.getRepository(), workspace.getComponentId());
		}
	}
	
	/**
	 * Create an ERA with active changes. Performs additional network operations in order to discover the currently active change sets.
	 * 
	 * @param repository
	 * @param previousSnapshot Previous change set producing a snapshot that was the roots for first change set in second.
	 * @param changeSets
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public static EraDescriptor createWithActiveChanges(ITeamRepository repository, EraDescriptor previousSnapshot, List<DeliveryInfo> changeSets, ItemId<IComponent> component, ConflictInfo conflictInfo, IRemoteFunction<ItemId<IFolder>> rootComputer, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor,  100);
		// All change sets are fetched in one call and every active one is recorded, wherever it
		// sits in the list.
		Map<ItemId<IChangeSet>, IChangeSet> fetched = RepoFetcher.fetchCurrents(repository, DeliveryInfo.getChangeSetList(changeSets), progress.newChild(100));
		Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeStates = new HashMap<ItemId<IChangeSet>, StateId<IChangeSet>>();
		
		for (IChangeSet next : fetched.values()) {
			if(next.isActive()) {
				activeChangeStates.put(ItemId.forItem(next), StateId.forItem(next));
			}
		}
		return createWithActiveChanges(repository, previousSnapshot, changeSets, activeChangeStates, component, conflictInfo, rootComputer);
	}
	
	/**
	 * Create an ERA with active changes. Allows the caller to perform the additional network operations in order to discover the currently active change sets, potentially loading the values
	 * from a cache.
	 * 
	 * @param repository can be null
	 * @param previousSnapshot Previous ERA preceeding the first change set in this one.
	 * @param changeSets can be empty, not null
	 * @param activeChanges can be empty, not null
	 * @param conflictInfo
	 * @return
	 */
	public static EraDescriptor createWithActiveChanges(ITeamRepository repository, EraDescriptor previousSnapshot, List<DeliveryInfo> changeSets, Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChanges, ItemId<IComponent> component, ConflictInfo conflictInfo, IRemoteFunction<ItemId<IFolder>> rootComputer) {
		return ClientEraDescriptor.createDescriptor(repository, previousSnapshot, changeSets, activeChanges, 0, changeSets.size(), component, conflictInfo, rootComputer);
	}

	/**
	 * Create an ERA with active changes. Performs additional network operations in order to discover the currently active change sets.
	 * 
	 * @param changeSets
	 * @param repository
	 * @param previousSnapshot Previous change set producing a snapshot that was the roots for first change set in second.
	 * @param component
	 * @param refresh
	 * @param rootComputer
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private static EraDescriptor createWithActiveChanges(List<DeliveryInfo> changeSets, ITeamRepository repository, EraDescriptor previousSnapshot, ItemId<IComponent> component, boolean refresh, IRemoteFunction<ItemId<IFolder>> rootComputer, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets = NewCollection.hashMap();
		
		SubMonitor activeChangeSetsProgress = progress.newChild(10);
		Map<ItemId<IChangeSet>, IChangeSet> fetchedChanges = NewCollection.hashMap();
		List<ItemId<IChangeSet>> changeSetList = DeliveryInfo.getChangeSetList(changeSets);
		// Walks newest to oldest and stops at the first change set that is not active, so only the
		// trailing run of active change sets is recorded. Older active change sets behind a closed
		// one are not reported.
		for (int idx = changeSetList.size() - 1; idx >= 0; --idx) {
			// Resets the remaining work on each pass because the number of fetches is not known
			// until the walk stops.
			activeChangeSetsProgress.setWorkRemaining(2);
			ItemId<IChangeSet> nextChange = changeSetList.get(idx);
			IChangeSet changeSet = fetchedChanges.get(nextChange);
			if(changeSet == null) {
				//fetch a block
				List<ItemId<IChangeSet>> changeSetsToFetch = changeSetList.subList(Math.max(0, idx - 1), idx + 1);
				fetchedChanges.putAll(RepoFetcher.fetchCurrents(repository, changeSetsToFetch, refresh, activeChangeSetsProgress.newChild(1)));
				changeSet = fetchedChanges.get(nextChange);
			}
			// A change set missing from the fetch result counts as not active and ends the walk.
			if(changeSet != null && changeSet.isActive()) { //paranoia in case activity ends during computation
				StateId<IChangeSet> state = new StateId<IChangeSet>(changeSet);
				activeChangeSets.put(state.getItemId(), state);
			} else { //found the last active one, stop
				break;
			}
		}
		return ClientEraDescriptor.createDescriptor(repository, previousSnapshot, changeSets, activeChangeSets, 0, changeSets.size(), component, rootComputer);
	}	
	
	public final IChangeSet fetchChangeSet(int index, boolean sharedItem, IProgressMonitor monitor) throws TeamRepositoryException {
		return EraCache.getDefault().fetchChangeSet(this, index, sharedItem, monitor);
	}
	
	public final DeliveryInfo fetchDelivery(int index, IProgressMonitor monitor) throws TeamRepositoryException {
		return EraCache.getDefault().fetchDelivery(this, index, monitor);
	}
	
	public final Map<String, ItemId<IVersionable>> fetchChildren(ItemId<IFolder> handle, IProgressMonitor monitor) throws TeamRepositoryException {
		// Repeated lookups for the same folder in the same era go through the shared
		// FunctionCache.
		return FunctionCache.getDefault().compute(new ChildComputer(this, handle), false, monitor);
	}
	
	protected abstract Map<String, ItemId<IVersionable>> doFetchChildren(ItemId<IFolder> parent, IProgressMonitor monitor) throws TeamRepositoryException;
	
	public abstract boolean isEmpty();
	
	/**
	 * Compute the change between the specified era and this one.
	 * @param other
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public final EraSyncReport compare(EraDescriptor other, IProgressMonitor monitor) throws TeamRepositoryException {
		return compare(this, other, monitor);
	}
	public static EraSyncReport compare(EraDescriptor snapshot1, EraDescriptor snapshot2, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// Equal descriptors, including both null, give an empty report without any network calls.
		if(NullUtil.equals(snapshot1, snapshot2)) {
			return new EraSyncReport();
		}

		//To do this, we need to find a common ancestor. ERAs don't really have anything to assess ancestry with but they can reach a static one.
		//we can then compare those in a simpler fashion using change histories.
		StaticEraDescriptor static1 = findStaticAncestor(snapshot1, null, progress.newChild(10));
		StaticEraDescriptor static2 = findStaticAncestor(snapshot2, null, progress.newChild(10));
		
		EraSyncReport staticReport = compareStaticSnapshots(static1, static2, progress.newChild(50));

		// Only change sets above the static ancestor are collected here. Anything at or below it
		// is covered by the static comparison.
		List additionalIncoming = computeAllChangeSets(snapshot2, static2, progress.newChild(10));
		List additionalOutgoing = computeAllChangeSets(snapshot1, static1, progress.newChild(10));
		Map<ItemId<IChangeSet>, StateId<IChangeSet>> incomingActiveStateSelections = computeActiveStateSelections(snapshot2, static2, progress.newChild(5));
		Map<ItemId<IChangeSet>, StateId<IChangeSet>> outgoingActiveStateSelections = computeActiveStateSelections(snapshot1, static1, progress.newChild(5));
		
		HashSet allIncoming = new HashSet();
		allIncoming.addAll(staticReport.getIncomingIds());
		allIncoming.addAll(additionalIncoming);
		HashSet allOutgoing = new HashSet();
		allOutgoing.addAll(staticReport.getOutgoingIds());
		allOutgoing.addAll(additionalOutgoing);
		HashSet oldIncoming = NewCollection.hashSet();
		oldIncoming.addAll(allIncoming);
		
		// Both removals must start from the same sets. allOutgoing is trimmed against oldIncoming,
		// a copy taken before allIncoming lost its overlap. Using allIncoming here would leave
		// shared ids on the outgoing side.
		allIncoming.removeAll(allOutgoing);
		allOutgoing.removeAll(oldIncoming);
		
		//Shuffling to determine what really happened
		HashMap<ItemId<IChangeSet>, StateId<IChangeSet>> incomingChanges = NewCollection.hashMap();
		HashMap<ItemId<IChangeSet>, StateId<IChangeSet>> outgoingChanges = NewCollection.hashMap();
		HashSet<ItemId<IChangeSet>> incomingCloses = NewCollection.hashSet();
		HashSet<ItemId<IChangeSet>> outgoingCloses = NewCollection.hashSet();

		for (StateId<IChangeSet> next : incomingActiveStateSelections.values()) {
			ItemId<IChangeSet> nextId = next.getItemId();
			// An active change set that only arrives on the incoming side is reported with its
			// state as a new incoming change.
			if(allIncoming.contains(nextId)) { //change set is a new incoming change set
				incomingChanges.put(nextId, next);
			} else { //change set was active before
				// Active on both sides, so only a differing state id is reported. Equal states
				// produce nothing.
				StateId<IChangeSet> outgoingState = outgoingActiveStateSelections.get(nextId); 
				if(outgoingState != null) {
					if(!outgoingState.equals(next)) { //state is changed, report an operational change
						incomingChanges.put(nextId, next);
					}
				} else { // change was closed in proposed
					// Active on the incoming side but not active on the outgoing side is recorded
					// as an outgoing close.
					outgoingCloses.add(nextId);
				}
			}
		}
		for (StateId<IChangeSet> next : outgoingActiveStateSelections.values()) {
			ItemId<IChangeSet> nextId = next.getItemId();
			// Mirrors the incoming loop with the sides swapped.
			if(allOutgoing.contains(nextId)) { //change set is a new outgoing change set
				outgoingChanges.put(nextId, next);
			} else { //change set was active before
				StateId<IChangeSet> incomingState = incomingActiveStateSelections.get(nextId); 
				if(incomingState != null) {
					if(!incomingState.equals(next)) { //state is changed, report an operational change
						outgoingChanges.put(nextId, next);
					}
				} else { // change was closed on the incoming side
					// Active on the outgoing side but not active on the incoming side is recorded
					// as an incoming close.
					incomingCloses.add(nextId);
				}
			}
		}
						
		
		// The additional lists still include ids already present in the static report, so the
		// result relies on append to merge them.
		EraSyncReport additionalChanges = new EraSyncReport(additionalIncoming, additionalOutgoing, incomingCloses, outgoingCloses, incomingChanges, outgoingChanges);
		return staticReport.append(additionalChanges);
	}
	
	/**
	 * Compute the next state IDs of active change sets between the current era and a specified one.
	 * 
	 * @param era
	 * @param ancestor
	 * @return
	 * @throws TeamRepositoryException
	 */
	private static Map<ItemId<IChangeSet>, StateId<IChangeSet>> computeActiveStateSelections(EraDescriptor era, EraDescriptor ancestor, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		HashMap<ItemId<IChangeSet>, StateId<IChangeSet>> result = new HashMap<ItemId<IChangeSet>, StateId<IChangeSet>>();
		LinkedList eraStack = new LinkedList();
		SubMonitor eraProgress = progress.newChild(50);
		// Stops at the ancestor by identity, not equals, so the ancestor must be the same instance
		// reached through getPreviousEra. A null ancestor walks the whole chain.
		for(EraDescriptor current = era; current != null && current != ancestor; current = current.getPreviousEra(eraProgress.newChild(1))) {
			eraProgress.setWorkRemaining(2);
			// Prepending keeps the stack ordered oldest to newest, so a later putAll lets newer
			// states replace older ones.
			eraStack.addFirst(current);
		}
		SubMonitor changeSetProgress = progress.newChild(50);
		changeSetProgress.setWorkRemaining(eraStack.size());
		for (Iterator iter = eraStack.iterator(); iter.hasNext();) {
			EraDescriptor next = (EraDescriptor) iter.next();
			//A flat merge is enough: the most recent state of a change set clobbers all earlier ones
			result.putAll(next.getActiveChangeSetStates());
		}
		return result;
	}

	/**
	 * Compute all change sets between versions of a workspace, from snapshot back to start.
	 * @param snapshot
	 * @param start
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private static List computeAllChangeSets(EraDescriptor snapshot, EraDescriptor start, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ArrayList result = new ArrayList();
		LinkedList eraStack = new LinkedList();

		SubMonitor eraProgress = progress.newChild(50);
		// Same identity-based walk as above. The list comes out oldest era first, with each era's
		// own order kept.
		for(EraDescriptor current = snapshot; current != null && current != start; current = current.getPreviousEra(eraProgress.newChild(1))) {
			eraProgress.setWorkRemaining(2);
			eraStack.addFirst(current);
		}
		SubMonitor changeSetProgress = progress.newChild(50);
		changeSetProgress.setWorkRemaining(eraStack.size());
		for (Iterator iter = eraStack.iterator(); iter.hasNext();) {
			EraDescriptor next = (EraDescriptor) iter.next();
			result.addAll(next.getChangeSets(changeSetProgress.newChild(1)));
		}
		
		return result;
	}

	/**
	 * Compare two static snapshots using their change histories.
	 * 
	 * @param snapshot1
	 * @param snapshot2
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private static EraSyncReport compareStaticSnapshots(StaticEraDescriptor snapshot1, StaticEraDescriptor snapshot2, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor,  100);
		if(snapshot1 == null && snapshot2 == null) {
			return new EraSyncReport();
		} else if (snapshot1 == null) { //snapshot2 not null
			// With no static side, every change set reachable from the other snapshot counts as
			// one-sided.
			return new EraSyncReport(computeAllChangeSets(snapshot2, null, progress.newChild(100)), Collections.EMPTY_LIST);
		} else if (snapshot2 == null) { //snapshot1 not null
			return new EraSyncReport(Collections.EMPTY_LIST, computeAllChangeSets(snapshot1, null, progress.newChild(100)));
		} else if (snapshot1.equals(snapshot2)) {
			return new EraSyncReport();
		}
		
		IChangeHistory changeHistory1 = snapshot1.getChangeHistory();
		IChangeHistory changeHistory2 = snapshot2.getChangeHistory();
		// Incoming and outgoing are taken as seen from changeHistory1, which is snapshot1 in
		// compare.
		IChangeHistorySyncReport syncReport = changeHistory1.compareChangeHistories(changeHistory2, progress.newChild(100));
		List incoming = ItemLists.handlesToIds(syncReport.incomingChangeSets());
		List outgoing = ItemLists.handlesToIds(syncReport.outgoingChangeSets());
		return new EraSyncReport(incoming, outgoing);
	}
	
	
	/**
	 * Find a static ancestor of this history. Returns the descriptor if it is itself static, otherwise crawls down
	 * the era chain then returns null if there is no static parent.
	 * @param componentId optional component ID. If non-null, only returns an era with a static descriptor with the same component ID.
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private static StaticEraDescriptor findStaticAncestor(EraDescriptor snapshot, ItemId componentId, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		EraDescriptor current = snapshot;
		while(current != null) {
			if(current instanceof StaticEraDescriptor) {
				StaticEraDescriptor staticEra = (StaticEraDescriptor) current;
				// With a component id, static eras of another component are passed over and the
				// walk continues past them.
				if(componentId == null || staticEra.getComponent().equals(componentId)) { //match
					return staticEra;
				}
			}
			// The remaining work is unknown, so it is reset to 2 on each step and half of it is
			// consumed.
			progress.setWorkRemaining(2);
			current = current.getPreviousEra(progress.newChild(1));
		}
		return null;
	}
	
	/**
	 * Create the same ERA but with the specified number of change sets removed, including all active changes that have been discarded.
	 * @param changeSetsToDiscard
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public EraDescriptor discardLast(int changeSetsToDiscard, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		// Zero returns this instance unchanged, not a copy.
		if(changeSetsToDiscard == 0) {
			return this;
		}
		int remainToDiscard = changeSetsToDiscard;
		EraDescriptor current = this;
		while(current != null && !current.isEmpty()) {
			progress.setWorkRemaining(100);
			List<DeliveryInfo> changes = current.getDeliveries(progress.newChild(40));
			// The target era must keep at least one delivery. If the count equals this era's size,
			// the loop moves on to the previous era.
			if(changes.size() > remainToDiscard) { //we found our era
				//discard the necessary
				if(remainToDiscard == 0) {
					return current;
				}
				// Recursion runs on the earlier era, so its own active states and root computer
				// are used, not this era's.
				if(current != this) { //let the earlier era discard from itself
					progress.setWorkRemaining(1);
					return current.discardLast(remainToDiscard, progress.newChild(1));
				} else {
					Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets = current.getActiveChangeSetStates(); 
					// This is a view over changes. It is read only before the new list is built.
					List<DeliveryInfo> toRemoveList = changes.subList(changes.size() - remainToDiscard, changes.size());
					// The map is copied before removal so the stored active states of this era are
					// not changed. An empty map is passed through as is.
					if(!activeChangeSets.isEmpty()) { //copy the active states without the discarded change sets
						Map<ItemId<IChangeSet>, StateId<IChangeSet>> newActiveChangeSets = NewCollection.hashMap();
						newActiveChangeSets.putAll(activeChangeSets);
						for (DeliveryInfo toRemove : toRemoveList) {
							newActiveChangeSets.remove(toRemove.getChangeSet());
						}
						activeChangeSets = newActiveChangeSets;
					}
					progress.setWorkRemaining(1);
					ArrayList<DeliveryInfo> resultList = NewCollection.arrayList();
					resultList.addAll(changes.subList(0, changes.size() - remainToDiscard));
					// The repository, component and root computer come from this era. The previous
					// era is kept, so earlier history stays untouched.
					return ClientEraDescriptor.createDescriptor(getRepository(), current.getPreviousEra(progress.newChild(1)), resultList, activeChangeSets, 0, resultList.size(), getComponent(), getRootComputer());
				}
			} else {
				progress.setWorkRemaining(remainToDiscard + 1);
				// Entire eras are skipped while their size does not exceed the amount still to
				// discard.
				current = current.getPreviousEra(progress.newChild(changes.size()));
				remainToDiscard -= changes.size();
			}
		}
		// Discarding at least as many change sets as the chain holds yields an empty era.
		return createEmptyEra(getRepository(), getComponent());
	}
		
	
	protected abstract IRemoteFunction<ItemId<IFolder>> getRootComputer();

	/**
	 * Compute the index of the specified change set. -1 if a change set cannot be found.
	 * Optimized for most recent change sets, will search backwards.
	 * 
	 * @param cs
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public final int findIndexOf(ItemId<IChangeSet> cs, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		int index = 0;
		EraDescriptor currentEra = this;
		// Unlike discardLast, this loop does not stop on a null previous era, so getPreviousEra is
		// expected to end the chain with an empty era rather than null.
		while(!currentEra.isEmpty()) {
			progress.setWorkRemaining(100);
			List<DeliveryInfo> changes = EraCache.getDefault().fetchDeliveries(currentEra, progress.newChild(10));
			index += changes.size();
			int eraIndex = 0;
			for (; eraIndex < changes.size(); eraIndex++) {
				DeliveryInfo next = changes.get(eraIndex);
				if(next.getChangeSet().equals(cs)) {
					break;
				}
			}
			if(eraIndex < changes.size()) {
				// Each era's list runs oldest to newest, so the global index counts from the
				// newest end of this era. With index 12 after adding an era of 5 and a match at
				// eraIndex 1, the result is 12 - 1 - 1 = 10.
				return index - eraIndex - 1;
			}
			currentEra = currentEra.getPreviousEra(progress.newChild(10));
		}
		return -1;
	}

	/**
	 * Performance caching method for efficiently determining recent change sets affecting a given item in a workspace.
	 * 
	 * @param item
	 * @param maxResults
	 * @param monitor
	 * @return List of results sorted from oldest to newest. Null if the number of change sets to find returns too many results
	 * to return efficiently.
	 * @throws TeamRepositoryException
	 */
	public abstract List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Get the currently active root.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public abstract ItemId<IFolder> getRoot(IProgressMonitor monitor) throws TeamRepositoryException;	
	
	/**
	 * Get the last X deliveries before this history. Will limit the number of deliveries sought.
	 * @param entryCount > 0. If < the length of history, returns only that many results.
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public final List<DeliveryInfo> getLastDeliveries(int entryCount, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		LinkedList<DeliveryInfo> result = new LinkedList<DeliveryInfo>();

		List<EraDescriptor> previousEras = getPreviousEras(entryCount, progress.newChild(100));
		// Previous eras are visited from the last element of the list backwards, which assumes
		// doGetPreviousEras lists them oldest first.
		for (ListIterator<EraDescriptor> iter = previousEras.listIterator(previousEras.size()); iter.hasPrevious();) {
			EraDescriptor currentEra = iter.previous();
			progress.setWorkRemaining(100);
			List<DeliveryInfo> next = currentEra.getDeliveries(progress.newChild(1));
			//reverse so the newest deliveries are taken first
			ArrayList<DeliveryInfo> arrayList = new ArrayList<DeliveryInfo>();
			arrayList.addAll(next);
			Collections.reverse(arrayList);
			// Reversing means the newest deliveries fill the quota first, and addFirst restores
			// oldest-to-newest order. With entryCount 3 and a newest era of A, B, C, D, the result
			// is B, C, D.
			int spaceRemain = entryCount - result.size();
			for (DeliveryInfo nextInfo : arrayList) {
				if(spaceRemain == 0) {
					break;
				}
				result.addFirst(nextInfo);
				spaceRemain--;
			}
		}		
		return result;
	}
	
	/**
	 * Compute the previous eras, length of not null input. Will return less eras than input size if
	 * there are no more previous eras.
	 * @param entryCount > 0
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException
	 */
	public List<EraDescriptor> getPreviousEras(int entryCount, IProgressMonitor monitor) throws TeamRepositoryException {
		// Zero is short-circuited, so implementations only ever see a positive count.
		if(entryCount == 0) {
			return Collections.emptyList();
		}
		return doGetPreviousEras(entryCount, monitor);
	}

	protected abstract List<EraDescriptor> doGetPreviousEras(int entryCount, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Find up to X delivery infos for an item in the given change history, ordered opposite to the
	 * change history's result.
	 * @param changeHistory
	 * @param item
	 * @param maxResults
	 * @param monitor
	 * @return
	 * @throws TeamRepositoryException 
	 */
	public static List<DeliveryInfo> getDeliveryInfo(IChangeHistory changeHistory, ItemId<?> item, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		// A zero or negative limit returns an empty list without querying history.
		if(maxResults <= 0) {
			return Collections.emptyList();
		}
		List<DeliveryInfo> reversedResult = DeliveryInfo.createFromChangeHistory(changeHistory.getHistoryFor((IVersionableHandle) item.toHandle(), maxResults, monitor));
		List<DeliveryInfo> result = NewCollection.arrayList(reversedResult.size());
		result.addAll(reversedResult);
		// The history result is reversed into a copy, so the caller gets the opposite of the
		// history order as the javadoc states.
		Collections.reverse(result);
		return result;
	}

	/**
	 * Resolve a map of versionable states to versionable paths in the current snapshot of this ERA.
	 * 
	 * @param versionables
	 * @return
	 * @throws TeamRepositoryException
	 */
	public final Map<ItemId<IVersionable>, VersionablePath> resolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		return doResolve(versionables, monitor);
	}
		
	protected abstract Map<ItemId<IVersionable>, VersionablePath> doResolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Compute whether or not this ERA represents a conflict on the specified state.
	 * @param afterState
	 * @return
	 */
	public boolean isConflictPoint(IVersionableHandle afterState) {
		// By default no era reports a conflict. Subclasses may override this.
		return false;
	}
}
