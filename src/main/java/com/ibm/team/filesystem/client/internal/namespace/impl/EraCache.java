package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.RepositoryNamespace;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Caches per-era data fetched from the repository: delivery lists, change sets, parent computers
 * and descriptions. All cache access is guarded by changeSetMutex, but network fetches in
 * fetchParentComputer, fetchChangeSets and fetchDescriptionRecord run outside it, so two threads
 * may compute the same entry and the later put wins.
 */
public class EraCache {
	
	/**
	 * The size of the prefetch span when looking up change sets.
	 */
	private static final int PREFETCH_SIZE = 64;

	private MruCache mapEraOntoDeliveryList;
	
	private MruCache<ItemLocator<IChangeSet>, IChangeSet> mapHandlesOntoChangeSets;
	
	private MruCache mapChangeSetStatesOntoChangeSets;

	private MruCache<EraDescriptor, List<IChangeSet>> mapErasOntoChangeSetList;
	
	private MruCache<EraDescriptor, ParentComputer> configurationCache;
	
	private MruCache<ItemId<IChangeSet>, DescriptionRecord> mapChangeSetStatesOntoDescriptions;
	
	private Object changeSetMutex;
	
	/**
	 * Retrieve the singleton instance of this change set cache.
	 * 
	 * 
	 */
	public static EraCache getDefault() {
		// Double-checked locking; relies on the field being volatile so a second thread never sees
		// a partly constructed instance.
		if (cache == null) {
			synchronized (EraCache.class) {
				if (cache == null) {
					cache = new EraCache();
				}
			}
		}
		return cache;
	}
	
	/**
	 * Default constructor
	 * 
	 */
	public EraCache() {
		mapEraOntoDeliveryList = new MruCache();
		mapHandlesOntoChangeSets = new MruCache<ItemLocator<IChangeSet>, IChangeSet>();
		mapChangeSetStatesOntoChangeSets = new MruCache();
		mapErasOntoChangeSetList = new MruCache<EraDescriptor, List<IChangeSet>>();
		configurationCache = new MruCache<EraDescriptor, ParentComputer>();
		mapChangeSetStatesOntoDescriptions = new MruCache<ItemId<IChangeSet>, DescriptionRecord>();
		changeSetMutex = new Object();
	}

	/**
	 * Accepts a flag and does nothing with it; flushing happens only through flush().
	 */
	public void enableFlushes(boolean value) {
	}
	
	/**
	 * Retrieve the above parent computer. Caches the result.
	 * 
	 * @param descriptor The era for which the parent computer is desired
	 * @param monitor Progress monitor
	 * @return The above parent computer.
	 */
	public ParentComputer fetchParentComputer(EraDescriptor descriptor, IProgressMonitor monitor)
		throws TeamRepositoryException {

		final ITeamRepository repo = descriptor.getRepository();
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		// Only the cache lookup is locked; the fetch below runs unlocked so other callers are not
		// blocked during network access.
		synchronized(changeSetMutex) {

			ParentComputer parents = configurationCache.get(descriptor);
			if (parents != null) {
				return parents;
			}

		}

		List<IChangeSet> changeSets = fetchChangeSets(descriptor, progress.newChild(50));

		Map<ItemId<IVersionable>, StateId<IVersionable>> changedVersionables = NewCollection.hashMap ();
		// Later change sets overwrite earlier after-states for the same item, so the state kept
		// per item depends on the order returned by fetchChangeSets.
		for(IChangeSet next: changeSets) {
			List<IChange> changes = next.changes();
			for(IChange nextChange: changes) {
				StateId<IVersionable> stateId = ChangeSetUtil.getAfterState(nextChange);
				changedVersionables.put(stateId.getItemId(), stateId);
			}
		}

		Map<StateId<IVersionable>, IVersionable> fetchedVersionables = RepoFetcher.fetchItems(repo, changedVersionables.values(), progress.newChild(50));
		Map<ItemId<IVersionable>, ItemId<IFolder>> mapItemsOntoParents = NewCollection.hashMap();
		Map<ItemId<IFolder>, List<ItemId<IVersionable>>> mapParentsOntoChildren = NewCollection.hashMap ();
		Map<ItemId<IVersionable>, String> mapItemsOntoNames = NewCollection.hashMap ();
		// Each fetched versionable contributes its parent, its name and its place in the parent's
		// child list; items whose parent lookup yields null are grouped under a null key.
		for(Map.Entry<StateId<IVersionable>, IVersionable> next: fetchedVersionables.entrySet()) {
			IVersionable versionable = next.getValue();
			ItemId<IFolder> parent = ItemUtil.getParent(versionable);
			ItemId<IVersionable> child = ItemId.forItem(versionable);
			String name = versionable.getName();
			mapItemsOntoParents.put(child, parent);
			mapItemsOntoNames.put(child, name);
			CollectionUtil.addToMapOfLists(mapParentsOntoChildren, parent, child);
		}

		ParentComputer result = new ParentComputer(mapItemsOntoParents, mapParentsOntoChildren, mapItemsOntoNames);		
		synchronized(changeSetMutex) {
			configurationCache.put(descriptor, result);
		}
		return result;
	}
	
	/**
	 * Retrieve the change set at the provided index within the given era. The cache may choose to retrieve additional
	 * change sets if they are found to be quick.
	 * 
	 * @param descriptor The description of the era
	 * @param absoluteIndex The index of the change item for which the change set is desired.
	 * @param monitor Progress monitor
	 * @return The desired change set, null if not found.
	 */
	public IChangeSet fetchChangeSet(EraDescriptor descriptor, int absoluteIndex, boolean sharedItem, IProgressMonitor monitor)
		throws TeamRepositoryException {

		return fetchChangeSet(descriptor, absoluteIndex, PREFETCH_SIZE, sharedItem, monitor);
	}

	/**
	 * Returns the shared DELETED_DESCRIPTION when no change set exists at the index, and a record
	 * with no summary when the link lookup returned nothing for it.
	 */
	private DescriptionRecord fetchDescriptionRecord (EraDescriptor descriptor, int index, IProgressMonitor monitor) throws TeamRepositoryException {

		final SubMonitor progress = SubMonitor.convert(monitor, 20);
		
		IChangeSet changeSet = fetchChangeSet(descriptor, index, false, progress.newChild(15));
		if(changeSet == null) {
			return DescriptionRecord.DELETED_DESCRIPTION;
		}

		ItemId<IChangeSet> state = ItemId.create(changeSet);
		
		synchronized(changeSetMutex) {

			DescriptionRecord description = mapChangeSetStatesOntoDescriptions.get(state);
			if (description != null) {
				return description;
			}
		}

		ITeamRepository repo = descriptor.getRepository();
		Map<ItemId, IChangeSet> changeSets = NewCollection.hashMap();
		// Prefetches descriptions for up to PREFETCH_SIZE change sets starting at index, stopping
		// at the first missing one, so nearby indexes hit the cache later. With index 10 this
		// covers indexes 10 to 73.
		for(int current = index; current < index + PREFETCH_SIZE; current++) {

			// Resetting the remaining work each pass keeps the unknown-length loop from running
			// out of ticks; each step consumes one of the 20.
			progress.setWorkRemaining(20);
			IChangeSet next = fetchChangeSet(descriptor, current, false, progress.newChild(1));
			if(next == null) {
				break;
			}
		
			changeSets.put(new ItemId(next), next);
		
		}

		progress.setWorkRemaining(100);
		Map<ItemId<IChangeSet>, DescriptionRecord> descriptions = fetchDescriptions(repo, changeSets.values(), IRepositoryResolver.EXISTING_SHARED, progress.newChild(100));
		DescriptionRecord result = descriptions.get(state);
		
		synchronized(changeSetMutex) {
			// Stores every prefetched description, not just the requested one.
			mapChangeSetStatesOntoDescriptions.putAll(descriptions);
		}
		return result == null ? new DescriptionRecord(changeSet, null) : result;
	}

	/**
	 * Returns an empty map for an empty input without contacting the server. Results are keyed by
	 * change set id; a summary whose change set is not in the input gets a record with a null
	 * change set.
	 */
	public static Map<ItemId<IChangeSet>, DescriptionRecord> fetchDescriptions (ITeamRepository repo, Collection<IChangeSet> changeSets, IRepositoryResolver resolver, IProgressMonitor monitor)
		throws TeamRepositoryException {

		final SubMonitor progress = SubMonitor.convert(monitor, 100);

		if(changeSets.isEmpty()) {
			return Collections.emptyMap();
		}
		
		List<IChangeSetLinkSummary> summaries = OslcLinkUtil.getChangeSetLinkSummary(repo, changeSets, resolver, progress.newChild(90));

		Map<ItemId<IChangeSet>, DescriptionRecord> result = NewCollection.hashMap();
		Map<ItemId<IChangeSet>, IChangeSet> mapIdsOntoChangeSets = NewCollection.hashMap ();
		for(IChangeSet next: changeSets) {
			mapIdsOntoChangeSets.put(ItemId.forItem(next), next);
		}

		progress.setWorkRemaining(summaries.size());
		for(IChangeSetLinkSummary next: summaries) {
			next.getSummary();
			ItemId<IChangeSet> nextId = ItemId.create(next.getChangeSet());
			IChangeSet cs = mapIdsOntoChangeSets.get(nextId);
			DescriptionRecord nextRec = new DescriptionRecord(cs, next);
			result.put(nextId, nextRec);
		}

		return result;
	}

	/**
	 * Retrieve the description of the change set at the provided index within the given era.
	 * 
	 * @param descriptor The description of the era
	 * @param index The index of the change item for which the change set is desired.
	 * @param monitor Progress monitor
	 * @return The description of the desired change set.
	 */
	public String fetchChangeSetDescription(EraDescriptor descriptor, int index, IProgressMonitor monitor)
			throws TeamRepositoryException {

		return fetchDescriptionRecord(descriptor, index, monitor).getDescription();
	}
	

	/**
	 * Retrieve the change set at the provided index within the given era. The cache may choose to retrieve additional
	 * change sets if they are found to be quick.
	 * 
	 * @param era The description of the era
	 * @param absoluteIndex The index of the change item for which the change set is desired.
	 * @param prefetchSize The size of the span of the era to examine.
	 * @param monitor Progress monitor
	 * @return The desired change set, null if not found.
	 */
	public IChangeSet fetchChangeSet(EraDescriptor era, int absoluteIndex, int prefetchSize, boolean sharedItem, IProgressMonitor monitor)
		throws TeamRepositoryException {

		// Indexes count backwards from the newest change set. When the index passes the end of
		// this era, the remainder carries into the previous era: with eras of sizes 5 and 8, index
		// 7 becomes index 2 in the older era.
		int relativeIndex = absoluteIndex;
		EraDescriptor descriptor = era;
		
		synchronized(changeSetMutex) {
			
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			// Fetch the list of change sets
			List<DeliveryInfo> changeSetList = fetchDeliveries(descriptor, progress.newChild(20));
			
			// Iterate through the list ...
			// while index too large, read the next change set list at index minus change set count.
			while (relativeIndex >= changeSetList.size()) {
				relativeIndex -= changeSetList.size();
				progress.setWorkRemaining(100);
				descriptor = descriptor.getPreviousEra(progress.newChild(10));
				// Running out of previous eras means the index lies beyond all history.
				if (descriptor == null) {
					return null;
				}
				changeSetList = fetchDeliveries(descriptor, progress.newChild(10));
			}
			progress.setWorkRemaining(100);
			
			int fetchIdx = (changeSetList.size() - 1) - relativeIndex;
			if (fetchIdx < 0) {
				return null;
			}
			
			List<ItemId<IChangeSet>> changeSets = DeliveryInfo.getChangeSetList(changeSetList);
			
			// For non-shared lookups, a change set with a recorded active state is read at that
			// exact state rather than its current one.
			if (sharedItem == false) {
				Map<ItemId<IChangeSet>,StateId<IChangeSet>> activeStates = descriptor.getActiveChangeSetStates();
				ItemId<IChangeSet> handle = changeSets.get(fetchIdx);
				if (activeStates.containsKey(handle)) {
					return fetchChangeSetFromState(descriptor.getRepository(), activeStates, handle, progress.newChild(100));
				}
				// Both branches below fetch current states; they differ only in whether the
				// active-state check was made.
				return fetchChangeSetFromList(descriptor.getRepository(), changeSets, relativeIndex, prefetchSize, progress.newChild(100));
			}
			return fetchChangeSetFromList(descriptor.getRepository(), changeSets, relativeIndex, prefetchSize, progress.newChild(100));
		}
	}

	/**
	 * Retrieve fetched change sets.
	 * 
	 * @param descriptor Era description
	 * @param monitor Progress monitor
	 * @return The list of change sets contained therein. The result must
	 *         not be modified.
	 */
	public List<IChangeSet> fetchChangeSets(EraDescriptor descriptor,
			IProgressMonitor monitor) throws TeamRepositoryException {
			
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		synchronized(changeSetMutex) {
			
			List<IChangeSet> result = mapErasOntoChangeSetList.get(descriptor);
			if (result != null) {
				return result;
			}

		}

		// Change sets with an active state are fetched at that state and cached by it; all others
		// are fetched as current and converted to immutable states.
		Map<ItemId<IChangeSet>,StateId<IChangeSet>> activeStates = descriptor.getActiveChangeSetStates();

		ITeamRepository repo = descriptor.getRepository();
		IItemManager mgr = repo.itemManager();

		List<DeliveryInfo> deliveries = fetchDeliveries(descriptor, progress.newChild(40));
		List<ItemId<IChangeSet>> changeSetIds = DeliveryInfo.getChangeSetList(deliveries);

		Map<ItemId<IChangeSet>, IChangeSet> fetched = NewCollection.hashMap();

		Set<ItemId<IChangeSet>> inactiveToFetch = NewCollection.hashSet();
		Set<StateId<IChangeSet>> activeToFetch = NewCollection.hashSet();
		synchronized(changeSetMutex) {
			for (ItemId<IChangeSet> nextChangeSet: changeSetIds) {
				StateId<IChangeSet> nextChangeSetState = activeStates.get(nextChangeSet);
				if (nextChangeSetState != null) {
					IChangeSet fixedState = (IChangeSet)mapChangeSetStatesOntoChangeSets.get(nextChangeSetState);
					if (fixedState != null) {
						fetched.put(nextChangeSet, fixedState);
					} else {
						activeToFetch.add(nextChangeSetState);
					}
				} else {
					inactiveToFetch.add(nextChangeSet);				
				}
			}
		}

		// This fetch runs outside the lock; the lock is retaken only to merge results and store
		// them.
		Map<ItemId<IChangeSet>, IChangeSet> inactiveChangeSets = RepoFetcher.fetchCurrents(repo, inactiveToFetch, progress.newChild(40));
		for (Map.Entry<ItemId<IChangeSet>, IChangeSet> next: inactiveChangeSets.entrySet()) {
			fetched.put(next.getKey(), (IChangeSet)mgr.getImmutableState(next.getValue()));
		}

		Map<StateId<IChangeSet>, IChangeSet> activeChangeSets = RepoFetcher.fetchItems(repo, activeToFetch, progress.newChild(20));
		synchronized(changeSetMutex) {
			for (Map.Entry<StateId<IChangeSet>, IChangeSet> next: activeChangeSets.entrySet()) {
				ItemId<IChangeSet> nextId = next.getKey().getItemId();
				fetched.put(nextId, next.getValue());
				mapChangeSetStatesOntoChangeSets.put(nextId, next.getValue());
			}
			// Restores delivery order from changeSetIds after the unordered merge of both fetch
			// paths.
			List<IChangeSet> result = CollectionUtil.reorderValues(fetched, changeSetIds);
			mapErasOntoChangeSetList.put(descriptor, result);			
			return result;
		}
	}
	
	/**
	 * Retrieve fetched deliveries.
	 * 
	 * @param descriptor Era description
	 * @param monitor Progress monitor
	 * @return The list of deliveries for change sets contained in the era. The result must
	 *         not be modified.
	 */
	public List<DeliveryInfo> fetchDeliveries(EraDescriptor descriptor, IProgressMonitor monitor)
		throws TeamRepositoryException {
		
		synchronized(changeSetMutex) {

			SubMonitor progress = SubMonitor.convert(monitor, 100);

			List<DeliveryInfo> changeSetList = (List<DeliveryInfo>)mapEraOntoDeliveryList.get(descriptor);
			if(changeSetList == null) {
				changeSetList = descriptor.getDeliveries(progress.newChild(100));
			}
			// Re-putting a hit also marks the entry as most recently used in the MRU cache.
			mapEraOntoDeliveryList.put(descriptor, changeSetList);
			return changeSetList;
		}
	}
	
	/**
	 * Called with changeSetMutex held. On a cache miss, fetches every active state of the era at
	 * once, not only the requested one, so later lookups in the same era hit the cache.
	 */
	private IChangeSet fetchChangeSetFromState(ITeamRepository repository,
			Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeStates, ItemId<IChangeSet> handle, IProgressMonitor monitor) throws TeamRepositoryException {
	
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		IChangeSet changeSet = (IChangeSet)mapChangeSetStatesOntoChangeSets.get(handle);
		if (changeSet != null) {
			return changeSet;
		}

		List<StateId<IChangeSet>> itemStatesToFetch = NewCollection.arrayList();
		itemStatesToFetch.addAll(activeStates.values());
		Map<StateId<IChangeSet>, IChangeSet> changeSets = RepoFetcher.fetchItems(repository, itemStatesToFetch, progress.newChild(100));
		mapChangeSetStatesOntoChangeSets.putAll(changeSets);
		StateId<IChangeSet> desiredState = activeStates.get(handle);
		return changeSets.get(desiredState);
	}

	/**
	 * Fetch the change set at the specified index from a list of change set handles. The index counts back from the
	 * end of the list. The cache also fetches up to prefetchSize change sets preceding the selected one.
	 * 
	 * @param repo The repository
	 * @param changeSetList A list of handles for change sets.
	 * @param index Relative index of the selected change set.
	 * @param prefetchSize The size of the span of the era to examine.
	 * @param monitor Progress monitor
	 * @return The selected change set, null if not found.
	 */
	public IChangeSet fetchChangeSetFromList(ITeamRepository repo, List<ItemId<IChangeSet>> changeSetList, int index, int prefetchSize, IProgressMonitor monitor)
		throws TeamRepositoryException {

		synchronized(changeSetMutex) {

			final SubMonitor progress = SubMonitor.convert(monitor, 100);

			// Find the change set at the specified index in the list.
			int fetchIdx = (changeSetList.size() - 1) - index;		
			if (fetchIdx < 0) {
				return null;
			}	
			final ItemId handle = changeSetList.get(fetchIdx);

			// See if it has already been fetched
			RepositoryNamespace namespace = RepositoryNamespace.create(repo);
			ItemLocator locator = ItemLocator.create(repo, handle);
			
			IChangeSet changeSet = mapHandlesOntoChangeSets.get(locator);
			if (changeSet != null) {
				Assert.isTrue(ClientRepositoryUtil.isSharedItem(repo, changeSet));
				return changeSet;
			}

			// Otherwise, get the change sets in the range and fetch them.		
			int startIdx = Math.max(0, fetchIdx - prefetchSize);
			List<ItemId<IChangeSet>> itemIdsToFetch = changeSetList.subList(startIdx, fetchIdx + 1);

			Map<ItemId<IChangeSet>, IChangeSet> changeSets = RepoFetcher.fetchCurrents(repo, itemIdsToFetch, progress.newChild(100));
	
			// Now store them into the MruCache
			for (ItemId<IChangeSet> next : changeSets.keySet()) {
				IChangeSet nextChangeSet = changeSets.get(next);
				Assert.isTrue(nextChangeSet == null || ClientRepositoryUtil.isSharedItem(repo, nextChangeSet));
				mapHandlesOntoChangeSets.put(ItemLocator.create(namespace, next), nextChangeSet);
			}

			IChangeSet result = changeSets.get(handle);
			return result;
		}
	}
	
	/**
	 * Flush cached change set descriptions.
	 */
	public void flush() {
		synchronized(changeSetMutex) {
			mapChangeSetStatesOntoDescriptions.clear();
		}
	}

	public int fetchWorkItemType(EraDescriptor descriptor, int index, IProgressMonitor monitor)
		throws TeamRepositoryException {

		return fetchDescriptionRecord(descriptor, index, monitor).getWorkItemType();
	}
	
	/**
	 * Retrieve the delivery at the provided index, walking back through previous eras as needed.
	 * 
	 * @return The delivery, null if not found.
	 */
	public DeliveryInfo fetchDelivery(EraDescriptor eraDescriptor, int index, IProgressMonitor monitor)
		throws TeamRepositoryException {

		int relativeIndex = index;
		EraDescriptor descriptor = eraDescriptor;
		
		synchronized(changeSetMutex) {
			
			SubMonitor progress = SubMonitor.convert(monitor, 100);

			// Fetch the list of change sets
			List<DeliveryInfo> changeSetList = fetchDeliveries(descriptor, progress.newChild(20));
			
			// Iterate through the list ...
			// while index too large, read the next change set list at index minus change set count.
			while (relativeIndex >= changeSetList.size()) {
				relativeIndex -= changeSetList.size();
				progress.setWorkRemaining(100);
				descriptor = descriptor.getPreviousEra(progress.newChild(10));
				if (descriptor == null) {
					return null;
				}
				changeSetList = fetchDeliveries(descriptor, progress.newChild(10));
			}
			progress.setWorkRemaining(100);
			
			int fetchIdx = (changeSetList.size() - 1) - relativeIndex;
			if (fetchIdx < 0) {
				return null;
			}
	
			return changeSetList.get(fetchIdx);
		}
	}

	private static volatile EraCache cache;

}
