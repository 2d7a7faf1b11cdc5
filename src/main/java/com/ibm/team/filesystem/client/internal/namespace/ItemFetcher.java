/*
 * Static helpers that fetch the current states and state ids of items. Most overloads hand the
 * work to an IItemContext, and overloads without a FetchProfile use a full profile. Single-item
 * forms wrap the id in a singleton list, call the collection form, and pick the entry out with
 * RepoFetcher.getItem or getItemWithLinks. Locator-based forms first resolve each locator's
 * ItemNamespace to its context. getValidHandles fetches straight from a repository in order to
 * filter ids.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.namespace.impl.RepositoryContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.ItemWithLinks;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ItemFetcher {
    
    /**
     * The private constructor stops callers from creating instances of this holder of static
     * methods.
     */
    private ItemFetcher() {
        //utility class
    }
    
    /**
     * Get a list of valid handles from a list of ids. Checks that the ids exist
     * in the repository and that the type of the objects match the ids.
     * 
     * This preserves order of the ids so that the response will look the same to the request. 
     * 
     * @param <T>
     * @param repository
     * @param itemIds
     * @param monitor
     * @throws TeamRepositoryException 
     */
    public static <T extends IItem> List<ItemId<T>> getValidHandles(ITeamRepository repository, Collection<ItemId<T>> itemIds, IProgressMonitor monitor) throws TeamRepositoryException {
        List<ItemId<T>> handles = NewCollection.arrayList();
        // All ids are fetched in one call, and the loop below then filters them against the
        // returned map.
        Map<ItemId<T>, T> fetched = RepoFetcher.fetchCurrents(repository, itemIds, monitor);
        // Iterating the input, not the map, keeps the caller's order. A duplicated input id that
        // passes the checks is added once for each time it appears.
        for (ItemId<T> nextId : itemIds) {
            T nextFetched = fetched.get(nextId);
            // An id with no entry in the fetched map is dropped from the result.
            if (nextFetched != null) {
                // An id is also dropped when the fetched item's type differs from the type the id
                // claims. For example, ids [A, B], where A is missing and B names the wrong type,
                // give an empty list.
                if (nextFetched.getItemType().equals(nextId.getItemType())) {
                    handles.add(nextId);
                }
            }
        }
        return handles;
    }
    
// Fetchers using an item context
    
    public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(IItemContext context, Collection<ItemId<T>> items, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        // Without a profile, the full profile is used.
        return fetchCurrents(context, items, FetchProfile.createFullProfile(), refresh, monitor);
    }
    
    public static <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(IItemContext context, Collection<ItemId<T>> items, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return fetchCurrentsWithLinks(context, items, FetchProfile.createFullProfile(), refresh, monitor);
    }

    public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(IItemContext context, Collection<ItemId<T>> items, FetchProfile profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return context.fetchCurrents(items, profile, refresh, monitor);
    }

    /**
     * Private: it is reached only through the public full-profile overload above.
     */
    private static <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(IItemContext context, Collection<ItemId<T>> items, FetchProfile profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return context.fetchCurrentsWithLinks(items, profile, refresh, monitor);
    }

    /**
     * Fetch current states for items in different namespaces.
     * @param <T>
     * @param items - list of items to fetch
     * @param refresh
     * @param monitor
     * @return a map of item fetched.
     * @throws TeamRepositoryException
     */
    public static <T extends IItem> Map<ItemLocator<T>, T> fetchCurrents(Collection<ItemLocator<T>> items, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor);
        Map<ItemLocator<T>, T> result = NewCollection.hashMap();
        Map<ItemNamespace, List<ItemId<T>>> groupByNamespace = ItemLocator.groupByNamespace(items);
        // Each namespace gets one unit of work, so with three namespaces each one gets a third of
        // the total.
        progress.setWorkRemaining(groupByNamespace.size());
        for (Map.Entry<ItemNamespace, List<ItemId<T>>> next: groupByNamespace.entrySet()) {
            // Within a namespace, 5 of 100 units go to resolving its context and 95 go to the
            // fetch.
            SubMonitor namespaceProgress = progress.newChild(1).setWorkRemaining(100);
            IItemContext nextContext = next.getKey().getContext(namespaceProgress.newChild(5));
            // Each context is asked once, for all the ids grouped under its namespace. Ids that
            // the context leaves out of its map are also missing from the result.
            Map<ItemId<T>, T> fetched = fetchCurrents(nextContext, next.getValue(), refresh, namespaceProgress.newChild(95));
            for (Map.Entry<ItemId<T>, T> nextResult: fetched.entrySet()) {
                // The key is rebuilt from the namespace and the returned id. ItemLocator equality
                // compares only UUID, type and namespace, so the key matches any input locator
                // that has the same values.
                result.put(ItemLocator.create(next.getKey(), nextResult.getKey()), nextResult.getValue());
            }
        }
        return result;
    }
    
    /**
     * Fetch the current state of the item
     * 
     * @param context
     * @param item
     * @param profile
     * @param refresh
     * @param monitor
     * @return current state of the item
     * @throws ItemNotFoundException
     */
    public static <T extends IItem> T fetchCurrent(IItemContext context, ItemId<T> item, FetchProfile profile, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        // Wraps the id in a singleton list, fetches it with the given profile, and takes its entry
        // out of the returned map with RepoFetcher.getItem.
        return RepoFetcher.getItem(fetchCurrents(context, Collections.singletonList(item), profile, refresh, monitor), item);
    }
    
    public static <T extends IItem> T fetchCurrent(IItemContext context, ItemId<T> item, boolean refresh, IProgressMonitor monitor) throws ItemNotFoundException, TeamRepositoryException {
        // Same as above, but it goes through the overload that supplies the full profile.
        return RepoFetcher.getItem(fetchCurrents(context, Collections.singletonList(item), refresh, monitor), item);
    }
    
    public static <T extends IItem> ItemWithLinks<T> fetchCurrentWithLinks(IItemContext context, ItemId<T> item, boolean refresh, IProgressMonitor monitor) throws ItemNotFoundException, TeamRepositoryException {
        // Wraps the id in a singleton list, fetches it with its links using the full profile, and
        // takes its entry out with RepoFetcher.getItemWithLinks.
        return RepoFetcher.getItemWithLinks(fetchCurrentsWithLinks(context, Collections.singletonList(item), refresh, monitor), item);
    }
    
    public static <T extends IItem> T fetchCurrent(ItemLocator<T> item, IProgressMonitor monitor) throws TeamRepositoryException {
        // Uses refresh = false.
        return ItemFetcher.fetchCurrent(item, false, monitor);
    }
    
    public static <T extends IItem> T fetchCurrent(ItemLocator<T> item, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        // The two units of work are split between resolving the locator's namespace to a context
        // and fetching through that context.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        IItemContext context = item.getNamespace().getContext(progress.newChild(1));
        return ItemFetcher.fetchCurrent(context, item.getItemId(), refresh, progress.newChild(1));
    }
    
// State ids
    
    public static <T extends IItem> Map<ItemId<T>, StateId<T>> fetchStateIds(IItemContext context, List<ItemId<T>> item, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        // The context's getStates does the work, and the refresh flag is passed on unchanged.
        return context.getStates(item, refresh, monitor);
    }
    
    public static <T extends IItem> StateId<T> fetchStateId(IItemContext context, ItemId<T> item, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        return RepoFetcher.getItem(fetchStateIds(context, Collections.singletonList(item), refresh, monitor), item);
    }
    
    public static <T extends IItem> StateId<T> fetchStateId(ITeamRepository context, ItemId<T> item, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
        // The repository is wrapped in a new RepositoryContext on each call, and the state id is
        // read through that context.
        return RepoFetcher.getItem(fetchStateIds(new RepositoryContext(context), Collections.singletonList(item), refresh, monitor), item);
    }
}
