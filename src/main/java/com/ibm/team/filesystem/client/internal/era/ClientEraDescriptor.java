/*
 * Describes one era of a component's history as a window of deliveries stacked on a previous era.
 * It answers child listing, path resolution and change-set search by combining this window's
 * change sets with the previous era's answer. Eras form a chain in which each descriptor holds a
 * non-null previous era, and createDescriptor supplies an EmptyEraDescriptor when none is given.
 * The window is changeSets from startRange for numChangeSets entries, so several descriptors can
 * share one delivery list with different ranges. Change sets and parent data come through
 * EraCache, and the root folder comes through FunctionCache.
 */
package com.ibm.team.filesystem.client.internal.era;

import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.FunctionCache;
import com.ibm.team.filesystem.client.internal.namespace.ConflictInfo;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraCache;
import com.ibm.team.filesystem.client.internal.namespace.impl.ParentComputer;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Era Descriptor for a set of change sets for a component
 */
public class ClientEraDescriptor extends EraDescriptor {
    
    /**
     * Shared delivery list: only the sublist starting at startRange with numChangeSets entries
     * belongs to this era, and the constructor does not check that this range fits the list.
     */
    private List<DeliveryInfo> changeSets;
    private int startRange;
    private int numChangeSets;
    private EraDescriptor previousEra;
    /**
     * Memoised hash, where zero means it has not been computed yet.
     */
    private int cachedHashCode;
    /**
     * Change-set ids mapped to states. They take part in equals, and only the values feed
     * hashCode.
     */
    private Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets;
    private ITeamRepository repository;
    private ItemId<IComponent> component;
    private IRemoteFunction<ItemId<IFolder>> rootComputer;
    private ConflictInfo conflictInfo;

    public ClientEraDescriptor(ITeamRepository repository, EraDescriptor previousEra, List<DeliveryInfo> changeSets, Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets, int rangeStart, int rangeLength, ItemId<IComponent> component, ConflictInfo conflictInfo, IRemoteFunction<ItemId<IFolder>> rootComputer) {
        // Previous era, deliveries, active states and component are required, and an empty list is
        // rejected as well. This is why createDescriptor returns the previous era instead of
        // calling this constructor when there are no deliveries.
        if (previousEra == null || changeSets == null || activeChangeSets == null || component == null) throw new IllegalArgumentException(""); //$NON-NLS-1$
        if (changeSets.isEmpty()) throw new IllegalArgumentException("CachedEraDescriptor must contain at least one change set"); //$NON-NLS-1$
        // Only the first element's type is checked.
        if (!changeSets.isEmpty() && (!(changeSets.iterator().next() instanceof DeliveryInfo))) throw new IllegalArgumentException("expecting a list of DeliveryInfo"); //$NON-NLS-1$
        this.previousEra = previousEra;
        this.changeSets = changeSets;
        this.activeChangeSets = activeChangeSets;
        this.repository = repository;
        this.startRange = rangeStart;
        this.numChangeSets = rangeLength;
        this.component = component;
        this.rootComputer = rootComputer;
        this.conflictInfo = conflictInfo;
    }

    @Override
	protected IRemoteFunction<ItemId<IFolder>> getRootComputer() {
		return rootComputer;
	}
    
    
    public ITeamRepository getRepository() {
        return repository;
    }

    /**
     * Reports non-empty as soon as the shared delivery list has any entry. The previous-era checks
     * are reached only if that list has been emptied after construction.
     */
    public boolean isEmpty() {
        if (!changeSets.isEmpty()) return false;
        if (previousEra == null) return true;
        return previousEra.isEmpty();
    }
         
    public IChangeHistory getChangeHistory() {
        // not supported
        return null;
    }

    private static int computeCollectionHashcode(Collection<?> toCompute) {
        int hash = 0;
        for (Iterator<?> iter = toCompute.iterator(); iter.hasNext(); ) {
            Object next = iter.next();
            hash += next.hashCode();
        }
        return hash;
    }

    private static <K,V> boolean mapsEqual(Map<K,V> list1, Map<K,V> list2) {
        if (list1.size() != list2.size()) return false;
        for (Iterator iterator = list1.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<K, V> next = (Map.Entry<K, V>) iterator.next();
            V list2Value = list2.get(next.getKey());
            if (list2Value == null || !list2Value.equals(next.getValue())) return false;
        }
        return true;
    }
    
    private static boolean listsEqual(List<?> list1, List<?> list2) {
        if (list1.size() != list2.size()) return false;
        for (Iterator<?> iter1 = list1.iterator(), iter2 = list2.iterator(); iter1.hasNext(); ) {
            Object next1 = iter1.next();
            Object next2 = iter2.next();
            if (!next1.equals(next2)) return false;
        }
        return true;
    }

    @Override
	public int hashCode() {
        // Computed once and kept; a result that happens to be zero is recomputed on each call.
        // Hashes of the window's deliveries and of the active-state values are summed, so their
        // order does not affect the hash. The previous era's hash chains down the whole list of
        // eras.
        if (cachedHashCode == 0) {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + startRange;
            result = prime * result + numChangeSets;
            result = prime * result + computeCollectionHashcode(privateGetDeliveries());
            result = prime * result + computeCollectionHashcode(activeChangeSets.values());
            result = prime * result
                    + ((previousEra == null) ? 0 : previousEra.hashCode());
            cachedHashCode = result;
        }
        return cachedHashCode;
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientEraDescriptor other = (ClientEraDescriptor) obj;
        // Compares deliveries in order over each window only, not over the full shared lists.
        if (!listsEqual(privateGetDeliveries(), other.privateGetDeliveries())) {
            return false;
        }
        if (numChangeSets != other.numChangeSets)
            return false;
        if (startRange != other.startRange)
            return false;
        if (!mapsEqual(activeChangeSets, other.activeChangeSets))
            return false;
        if (previousEra == null) {
            if (other.previousEra != null)
                return false;
        } else if (!previousEra.equals(other.previousEra))
            return false;
        // Conflict info takes part in equality but not in hashCode. This stays consistent, since
        // equal objects still hash equal.
        if (conflictInfo == null) {
            if (other.conflictInfo != null)
                return false;
        } else if (other.conflictInfo == null || !conflictInfo.equals(other.conflictInfo))
            return false;
        return true;
    }

    public EraDescriptor getPreviousEra(IProgressMonitor monitor) throws TeamRepositoryException {
        return previousEra;
    }
    
    @Override
	public Map<ItemId<IChangeSet>, StateId<IChangeSet>> getActiveChangeSetStates() {
        return activeChangeSets;
    }
    
    @Override
    public EraDescriptor discardLast(int changeSetsToDiscard, IProgressMonitor monitor) throws TeamRepositoryException {
        // Discarding fewer than the window length keeps the previous era and shrinks the window
        // from its end. Example: with startRange 2, numChangeSets 5 and 2 to discard, list
        // positions 5 and 6 leave the active states and the new window starts at 2 with length 3.
        // Discarding the whole window or more falls back to the inherited behaviour.
        if (changeSetsToDiscard == 0) return this;
        if (changeSetsToDiscard < numChangeSets) {
            Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets = getActiveChangeSetStates();
            List<DeliveryInfo> toRemoveList = changeSets.subList((startRange + numChangeSets - changeSetsToDiscard), (startRange + numChangeSets));
            if (!activeChangeSets.isEmpty()) {
                // The map is copied before removal, so this descriptor's own active states stay
                // unchanged.
                Map<ItemId<IChangeSet>, StateId<IChangeSet>> newActiveChangeSets = NewCollection.hashMap();
                newActiveChangeSets.putAll(activeChangeSets);
                for (Iterator<DeliveryInfo> removeIter = toRemoveList.iterator(); removeIter.hasNext(); ) {
                    DeliveryInfo toRemove = removeIter.next();
                    newActiveChangeSets.remove(toRemove.getChangeSet());
                }
                activeChangeSets = newActiveChangeSets;
            }
            if (activeChangeSets.isEmpty()) {
                // A map that ends up empty is replaced by the shared empty map.
                activeChangeSets = Collections.emptyMap();
            }
            return createDescriptor(getRepository(), previousEra, this.changeSets, activeChangeSets, this.startRange, numChangeSets - changeSetsToDiscard, getComponent(), this.conflictInfo, this.rootComputer);
        } else {
            return super.discardLast(changeSetsToDiscard, monitor);
        }
    }

    @Override
	protected List<EraDescriptor> doGetPreviousEras(int entryCount, IProgressMonitor monitor) throws TeamRepositoryException {
        // Asks the previous era only for what this era cannot cover. With entryCount 10 and
        // numChangeSets 4, the previous era is asked for 6 and this era is appended last, so the
        // list runs oldest to newest. If this era covers the count, only this era is returned.
        int remain = entryCount - numChangeSets;
        ArrayList<EraDescriptor> result = new ArrayList<EraDescriptor>();
        if (remain > 0) result.addAll(previousEra.getPreviousEras(remain, monitor));
        result.add(this);
        return result;
    }

    private List<DeliveryInfo> privateGetDeliveries() {
        return changeSets.subList(startRange, startRange+numChangeSets);
    }
    
    public List<DeliveryInfo> getDeliveries(IProgressMonitor monitor) throws TeamRepositoryException {
        return changeSets.subList(startRange, startRange+numChangeSets);
    }
    
    public ItemId<IComponent> getComponent() {
        return component;
    }

	@Override
	protected Map<String, ItemId<IVersionable>> doFetchChildren(ItemId<IFolder> handle, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Starts from the folder's children in the previous era, then applies this era's moves,
		// renames and additions taken from the parent computer.
		Map<String, ItemId<IVersionable>> previousResult = previousEra.fetchChildren(handle, progress.newChild(50));
		
		ParentComputer parentComputer = EraCache.getDefault().fetchParentComputer(this, progress.newChild(50));
		// Keyed by item, so a child listed both before and as added ends up once, under the name
		// from this era.
		Map<ItemId<IVersionable>, String> childNames = NewCollection.hashMap();

		// Unchanged children and moved children
		for (Iterator<Map.Entry<String, ItemId<IVersionable>>> iter = previousResult.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<String, ItemId<IVersionable>> next = iter.next();
			ItemId<IVersionable> nextVersionable = next.getValue();
			
			// A changed child stays only if its new parent is still this folder, and then under
			// its new name. A child moved elsewhere is dropped.
			if (parentComputer.hasChanged(nextVersionable)) {
				ItemId<IFolder> newParent = parentComputer.getParent(nextVersionable);
				if (newParent.equals(handle)) {
					String newName = parentComputer.getName(nextVersionable);
					childNames.put(next.getValue(), newName);
				}
			} else {
				childNames.put(next.getValue(), next.getKey());
			}
		}
		// Added children
		List<ItemId<IVersionable>> newChildren = parentComputer.getChildren(handle);
		for (Iterator<ItemId<IVersionable>> iter = newChildren.iterator(); iter.hasNext(); ) {
			ItemId<IVersionable> nextChild = iter.next();
			String newName = parentComputer.getName(nextChild);
			childNames.put(nextChild, newName);
		}
		
		// Inverts item-to-name into name-to-item. If two items end up with one name, the one the
		// iteration reaches last wins.
		Map<String, ItemId<IVersionable>> result = NewCollection.hashMap();
		for (Iterator<Map.Entry<ItemId<IVersionable>, String>> iter = childNames.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<ItemId<IVersionable>, String> next = iter.next();
			result.put(next.getValue(), next.getKey());
		}
		
		return result;
	}

    /**
     * Creates an Era Descriptor
     * If change sets is empty, this returns the previous era
     */
    public static EraDescriptor createDescriptor(ITeamRepository repository, EraDescriptor previous, List<DeliveryInfo> changeSets, Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets, int rangeStart, int rangeLength, ItemId<IComponent> component, IRemoteFunction<ItemId<IFolder>> rootComputer) {
    	return createDescriptor(repository, previous, changeSets, activeChangeSets, rangeStart, rangeLength, component, null, rootComputer);
    }

    /**
     * Creates an Era Descriptor
     * If change sets is empty, this returns the previous era
     */
    public static EraDescriptor createDescriptor(ITeamRepository repository, EraDescriptor previous, List<DeliveryInfo> changeSets, Map<ItemId<IChangeSet>, StateId<IChangeSet>> activeChangeSets, int rangeStart, int rangeLength, ItemId<IComponent> component, ConflictInfo conflictInfo, IRemoteFunction<ItemId<IFolder>> rootComputer) {
        // A null previous era becomes an empty era for the component. An empty delivery list
        // yields that previous era rather than a new descriptor, so callers may get back any kind
        // of EraDescriptor.
        if (previous == null) {
            previous = new EmptyEraDescriptor(repository, component);
        }
        if (changeSets.isEmpty()) {
            return previous;
        }
        return new ClientEraDescriptor(repository, previous, changeSets, activeChangeSets, rangeStart, rangeLength, component, conflictInfo, rootComputer);
    }

	@Override
	public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, final int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		// Walks this window newest first, keeping deliveries whose change set holds a change for
		// the item, up to maxResults, then asks the previous era for the remaining count. Example:
		// maxResults 3 with 2 matches here asks the previous era for 1. The final list is the
		// previous results followed by this era's matches, restored to oldest-first order.
		if (maxResults == 0)
			return Collections.emptyList();
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<DeliveryInfo> deliveries = getDeliveries(progress.newChild(30));
		List<IChangeSet> changeSets = EraCache.getDefault().fetchChangeSets(this, progress.newChild(30));
		Map<ItemId<IChangeSet>, IChangeSet> changeSetMap = NewCollection.hashMap();
		for (Iterator<IChangeSet> iter = changeSets.iterator(); iter.hasNext(); ) {
			IChangeSet next = iter.next();
			// Change sets the cache returns as null are left out of the map, so their deliveries
			// never match.
			if (next != null) changeSetMap.put(new ItemId<IChangeSet>(next), next);
		}
		ArrayList<DeliveryInfo> reversedResult = NewCollection.arrayList();
		ArrayList<DeliveryInfo> reversedDeliveries = NewCollection.arrayList(deliveries.size());
		reversedDeliveries.addAll(deliveries);
		Collections.reverse(reversedDeliveries);
		for (Iterator<DeliveryInfo> iter = reversedDeliveries.iterator(); iter.hasNext(); ) {
			if (reversedResult.size() >= maxResults)
				break;
			DeliveryInfo next = iter.next();
			IChangeSet changeSet = changeSetMap.get(next.getChangeSet());
			if (changeSet != null) {
				IChange change = ChangeSetUtil.getChangeFor(changeSet, item);
				if (change != null) reversedResult.add(next);
			}
		}
		List<DeliveryInfo> previousResults = previousEra.findChangeSetsAffecting(item, maxResults - reversedResult.size(), progress.newChild(40));
		ArrayList<DeliveryInfo> result = NewCollection.arrayList();
		result.addAll(previousResults);
		Collections.reverse(reversedResult);
		result.addAll(reversedResult);
		return result;
	}

	@Override
	public ItemId<IFolder> getRoot(IProgressMonitor monitor) throws TeamRepositoryException {
		return FunctionCache.getDefault().compute(rootComputer, false, monitor);
	}
	
	@Override
	protected Map<ItemId<IVersionable>, VersionablePath> doResolve(Collection<ItemId<IVersionable>> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		List<SiloedItemId<IVersionable>> siloed = ItemLists.makeSiloed(versionables, component);
		// Resolves the paths of items that this era's changes do not place by asking the previous
		// era. It converts between plain ids and ids siloed in this component on the way in and
		// out.
		IPathResolver previousResolver = new IPathResolver() {
			@Override
			public Map<SiloedItemId<IVersionable>, VersionablePath> resolve(Collection<SiloedItemId<IVersionable>> unresolved, IProgressMonitor monitor) throws TeamRepositoryException {
				List<ItemId<IVersionable>> unsiloed = ItemLists.unSilo(unresolved, component);
				Map<ItemId<IVersionable>, VersionablePath> resolved = previousEra.resolve(unsiloed, monitor);
				Map<SiloedItemId<IVersionable>, VersionablePath> result = createSiloedMap(resolved);
				return result;
			}
		};
		List<IChangeSet> changeSetList = EraCache.getDefault().fetchChangeSets(this, progress.newChild(25));
		// Builds the net configuration change of this era's change sets, which is applied over the
		// previous era's paths to resolve the requested items.
		ConfigurationChange netChange = ClientConfigurationChangeFactory.createChange(getRepository(), changeSetList, progress.newChild(25));
		ResolvedConfigurationChangePaths paths = ResolvedConfigurationChangePaths.resolve(previousResolver, netChange, progress.newChild(25));
		Map<SiloedItemId<IVersionable>, VersionablePath> resolved = paths.getPathResolver(false).resolve(siloed, progress.newChild(25));
		Map<ItemId<IVersionable>, VersionablePath> result = new HashMap<ItemId<IVersionable>, VersionablePath>();
		// Strips the component silo back off each resolved key.
		for (SiloedItemId<IVersionable> next : resolved.keySet()) {
			result.put(next.getItemId(), resolved.get(next));
		}
		return result;
	}

	private Map<SiloedItemId<IVersionable>, VersionablePath> createSiloedMap(Map<ItemId<IVersionable>, VersionablePath> resolved) {
		Map<SiloedItemId<IVersionable>, VersionablePath> result = new HashMap<SiloedItemId<IVersionable>, VersionablePath>();
		for (ItemId<IVersionable> next : resolved.keySet()) {
			VersionablePath nextPath = resolved.get(next);
			result.put(SiloedItemId.create(next, component), nextPath);
		}
		return result;
	}

	/**
	 * Without conflict info, no state counts as a conflict point.
	 */
	public boolean isConflictPoint(IVersionableHandle afterState) {
		if (conflictInfo != null)
			return conflictInfo.isConflictPoint(afterState);
		return false;
	}

}
