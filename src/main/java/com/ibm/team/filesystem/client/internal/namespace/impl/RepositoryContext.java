/*
 * Serves items straight from one team repository as a live context with no component, connection
 * or history. Fetches go through RepoFetcher or the item manager, and their states are passed to
 * an ItemListenerMap that fires PROP_STATE_ID when an observed item's state changes. For each item
 * type with at least one observed listener, an entry is registered with the repository item
 * manager; its callbacks feed the reported states back into the same map. Change set queries
 * return delivery info ordered by last change date; history, change set membership and path
 * resolution are not supported.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.era.DeliveryInfo;
import com.ibm.team.filesystem.client.internal.namespace.AbstractContext;
import com.ibm.team.filesystem.client.internal.namespace.IContextHistory;
import com.ibm.team.filesystem.client.internal.namespace.RepositoryNamespace;
import com.ibm.team.filesystem.client.internal.queries.IQuery;
import com.ibm.team.filesystem.client.internal.queries.QueryPool;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class RepositoryContext extends AbstractContext {

    /**
     * Registered with the item manager for one item type; it receives shared item change events
     * and turns their after-states into state reports.
     */
    private class ItemTypeEntry implements ISharedItemChangeListener {

        /**
         * Number of distinct listeners observed for this type across all items; it is only changed
         * while holding the type map's lock.
         */
        int listenerCount = 0;

        /*
         * (non-Javadoc)
         * 
         * @see com.ibm.team.repository.client.ISharedItemChangeListener#itemsChanged(java.util.List)
         */
        @SuppressWarnings("unchecked")
        public void itemsChanged(List events) {
            Iterator iter = events.iterator();
            while (iter.hasNext()) {
                ISharedItemChangeEvent event = (ISharedItemChangeEvent) iter.next();
                IItem item = event.getAfterState();
                // Versionable handles are checked first so they build a versionable StateId; other
                // auditable handles use the general form, and any other item is ignored.
                if (item instanceof IVersionableHandle) {
                    listeners.addState(new StateId((IVersionableHandle) item));
                } else if (item instanceof IAuditableHandle) {
                    listeners.addState(new StateId((IAuditableHandle) item));
                }
            }
        }

    }

    /**
     * Per-item listeners and last known states for this context.
     */
    private ItemListenerMap listeners = new ItemListenerMap();
    /**
     * Keys are item types and values are ItemTypeEntry objects; this map is also its own lock for
     * counting.
     */
    private HashMap mapItemTypeOntoItemTypeEntry = new HashMap();

    public RepositoryContext(ITeamRepository repo) {
        super(RepositoryNamespace.create(repo));
    }

    @Override
    public IConnection getConnection() {
        // A bare repository has no connection, so callers get null.
        return null;
    }

    @Override
    public ItemId<IComponent> getComponent() {
        // Returns the null item of the component type in place of null.
        return ItemId.getNullItem(IComponent.ITEM_TYPE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#fetchCurrents(java.util.Collection, com.ibm.team.scm.common.internal.util.FetchProfile, boolean, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public <T extends IItem> Map<ItemId<T>, T> fetchCurrents(Collection<ItemId<T>> itemIds, FetchProfile profile,
            boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return RepoFetcher.fetchCurrents(getRepository(), itemIds, shouldRefresh, profile, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#fetchCurrentsWithLinks(java.util.Collection, com.ibm.team.scm.common.internal.util.FetchProfile, boolean, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(Collection<ItemId<T>> itemIds,
            FetchProfile profile, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return RepoFetcher.fetchCurrentsWithLinks(getRepository(), itemIds, shouldRefresh, profile, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getStates(java.util.Collection, boolean, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public <T extends IItem> Map<ItemId<T>, StateId<T>> getStates(Collection<ItemId<T>> itemIds, boolean shouldRefresh,
            IProgressMonitor rep) throws TeamRepositoryException {
        // States are recorded for each requested ID, not only those fetched, so missing items show
        // up as deleted.
        Map<ItemId<T>, T> items = RepoFetcher.fetchCurrents(getRepository(), itemIds, rep);
        Map<ItemId<T>, StateId<T>> stateMap = NewCollection.hashMap();
        List<StateId<T>> allStates = NewCollection.arrayList();
        for (ItemId<T> next : itemIds) {
            T item = items.get(next);
            StateId nextState;
            // An ID with no fetched item is given the deleted state.
            if (item == null) {
                nextState = new StateId(next, StateId.STATE_DELETED);
            } else {
                nextState = StateId.forItem(item);
            }
            stateMap.put(next, nextState);
            allStates.add(nextState);
        }
        // Touching re-arms notification for these items, so their next differing state reaches the
        // listeners.
        listeners.touch(allStates);
        return stateMap;
    }

    public <T extends IItem> Map<ItemId<T>,T> fetchCurrents(List<ItemId<T>> itemIds, FetchProfile profile,
    		IProgressMonitor monitor) throws TeamRepositoryException {
    	Map<ItemId<T>, T> result = RepoFetcher.fetchCurrents(getNamespace().getRepository(), itemIds, monitor);
        // Returned items are likewise touched so later changes to them notify again.
        listeners.touch(ItemLists.itemsToStates(result.values()));
        return result;
    }

    public void addListener(ItemId toObserve, IChangeListener toAdd) {
        // Only a newly added listener bumps the type count, so adding the same listener twice
        // registers with the item manager once.
        if (listeners.addListener(toObserve, toAdd)) {
            // The listener is new, so count it against its item type.
            synchronized (mapItemTypeOntoItemTypeEntry) {
                ItemTypeEntry entry = (ItemTypeEntry) mapItemTypeOntoItemTypeEntry.get(toObserve.getItemType());
                if (entry == null) {
                    entry = new ItemTypeEntry();
                    // The first listener of a type registers one item manager listener for the
                    // whole type.
                    getRepository().itemManager().addItemChangeListener(toObserve.getItemType(), entry);
                    mapItemTypeOntoItemTypeEntry.put(toObserve.getItemType(), entry);
                }
                entry.listenerCount++;
            }
        }
    }

    public void removeListener(ItemId toObserve, IChangeListener toRemove) {
        if (listeners.removeListener(toObserve, toRemove)) {
            // Ok, there was a listener.
            synchronized (mapItemTypeOntoItemTypeEntry) {
                ItemTypeEntry entry = (ItemTypeEntry) mapItemTypeOntoItemTypeEntry.get(toObserve.getItemType());
                if (entry != null) {
                    entry.listenerCount--;
                    // When the last listener of a type is removed, the type entry is unregistered
                    // and dropped, so a later add registers a fresh one.
                    if (entry.listenerCount <= 0) {
                        getRepository().itemManager().removeItemChangeListener(toObserve.getItemType(), entry);
                        mapItemTypeOntoItemTypeEntry.remove(toObserve.getItemType());
                    }
                }
            }
        }
    }

    public void refresh(Collection itemIds, IProgressMonitor monitor) throws TeamRepositoryException {
        HashSet toRefresh = new HashSet();
        toRefresh.addAll(itemIds);

        // The observed key set is a live view, so it is read under the listener map's lock.
        synchronized (listeners.getMutex()) {
            // Refresh only the ones we are listening to.
            Set items = listeners.getItemsBeingObserved();
            // Example: asked to refresh A, B and C while only B is observed, only B is fetched.
            toRefresh.retainAll(items);
        }

        List items = getRepository().itemManager().fetchCompleteItems(ItemLists.idsToHandles(toRefresh), 1, monitor);
        // Fetched states go through addStates, which notifies only for observed items whose state
        // differs.
        listeners.addStates(ItemLists.handlesToStates(items));
        return;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.AbstractContext#refresh(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
        HashSet toRefresh = new HashSet();

        synchronized (listeners.getMutex()) {
            // Refresh only the ones we are listening to.
            Set items = listeners.getItemsBeingObserved();
            // Copies every observed item under the lock so the fetch below runs without holding
            // it.
            toRefresh.addAll(items);
        }

        List items = getRepository().itemManager().fetchCompleteItems(ItemLists.idsToHandles(toRefresh), 1, monitor);
        listeners.addStates(ItemLists.handlesToStates(items));
        return;
    }

    @Override
    public List<DeliveryInfo> findChangeSetsAffecting(ItemId<?> item, boolean searchIntermediates, int maxResults,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // One unit of work, all of it given to the query.
        SubMonitor progress = SubMonitor.convert(monitor, 1);

        // The flag picks between the query for intermediate change sets and the query for change
        // sets of the item.
        IQuery changeSetsQuery = searchIntermediates ? QueryPool.getIntermediateChangeSetsForItemQuery(getRepository(),
                item) : QueryPool.getChangeSetsForItemQuery(getRepository(), item);

        List<IChangeSet> changeSets = (List<IChangeSet>) changeSetsQuery.compute(progress.newChild(1));
        // Sorts ascending by last change date with null dates last: a dated set compared with an
        // undated one gives -1, two undated sets compare equal.
        Collections.sort(changeSets, new Comparator() {

            public int compare(Object o1, Object o2) {
                IChangeSet cs1 = (IChangeSet)o1;
                IChangeSet cs2 = (IChangeSet)o2;
                Date m1 = cs1.getLastChangeDate();
                Date m2 = cs2.getLastChangeDate();
                if (m1 == null || m2 == null) {
                    if (m1 != null) {
                        return -1;
                    } else if (m2 != null) {
                        return 1;
                    }
                    return 0;
                }
                return m1.compareTo(m2);
            }
            
        });
        // Each result keeps the change set's ID, author and last change date in the sorted order;
        // maxResults is not applied here.
        List<DeliveryInfo> result = NewCollection.arrayList();
        for (IChangeSet next : changeSets) {
        	result.add(new DeliveryInfo(ItemId.forItem(next), ChangeSetUtil.getAuthor(next), next.getLastChangeDate()));
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getHistory()
     */
    @Override
    public IContextHistory getHistory() {
        // A repository context keeps no history.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#isLive()
     */
    @Override
    public boolean isLive() {
        // Always live, which is why EraSnapshot refuses this kind of context.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getName()
     */
    @Override
    public String getName() {
        return ContextNameUtil.getContextName(getRepository());
    }

    public Collection<ItemId<IChangeSet>> changeSetsInHistory(Collection<ItemId<IChangeSet>> singleton,
            IProgressMonitor newChild) throws TeamRepositoryException {
        // Always throws.
        throw new TeamRepositoryException("Unsupported operation."); //$NON-NLS-1$
    }

	public Map<ItemId<IVersionable>, VersionablePath> resolve(
			Collection<ItemId<IVersionable>> versionables,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Always throws, since a repository alone cannot resolve paths.
		throw new TeamRepositoryException("Unsupported operation. A repository on it's own is not enough to resolve versionable pathnames."); //$NON-NLS-1$
	}

}
