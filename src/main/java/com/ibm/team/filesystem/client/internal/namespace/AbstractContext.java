/*
 * Base for item contexts that are bound to an ItemNamespace, which supplies the repository.
 * fetchCurrents resolves ids in two steps: the subclass's getStates maps item ids to state ids,
 * then RepoFetcher loads all those states in one call. fetchCurrentsWithLinks builds on
 * fetchCurrents and also fetches external links. Optional capabilities default to null or no-op:
 * change sets, versionable tree, conflict info and history listeners. refresh flushes the shared
 * default EraCache.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraCache;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractContext implements IItemContext {
	/**
	 * Set once in the constructor. getRepository dereferences it, so a context built with a null
	 * namespace fails there.
	 */
	private ItemNamespace namespace;

	public AbstractContext(ItemNamespace namespace) {
		this.namespace = namespace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getRepository()
	 */
	public final ITeamRepository getRepository() {
		return namespace.getRepository();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getChangeSets(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public EraDescriptor getChangeSets(IProgressMonitor monitor) throws TeamRepositoryException {
		// Subclasses that track change sets override this; callers of the base version get null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getNamespace()
	 */
	public final ItemNamespace getNamespace() {
		return namespace;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getVersionableTree()
	 */
	public IConfigurationWrapper getVersionableTree() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#fetchCurrents(java.util.Collection, com.ibm.team.scm.common.internal.util.FetchProfile, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
		public <T extends IItem> Map<ItemId<T>, T> fetchCurrents(Collection<ItemId<T>> itemIds, FetchProfile profile, boolean shouldRefresh, IProgressMonitor monitor)throws TeamRepositoryException {
			// Progress is weighted 70 to resolving states and 30 to fetching the item bodies.
			SubMonitor mon = SubMonitor.convert(monitor, 100);
			Map<ItemId<T>, StateId<T>> states = getStates(itemIds, shouldRefresh, mon.newChild(70));

			// One bulk fetch covers the state ids of all requested items, rather than one request
			// per item.
			Map<StateId<T>, T> items=RepoFetcher.fetchItems(getRepository(), states.values(), profile, mon.newChild(30));

			Map<ItemId<T>,T> result= NewCollection.<ItemId<T>,T>hashMap();
			// The loop walks the state map, so the result is keyed by item id. Any state the fetch
			// did not return is dropped. For example, with 3 ids, 3 resolved states and 2 fetched
			// items, the result has 2 entries, so it can be smaller than itemIds.
			for (Map.Entry<ItemId<T>,StateId<T>> next: states.entrySet()){
				T item=items.get(next.getValue());
				if (item!=null)
					result.put(next.getKey(), item);
			}
			return result;
		}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#fetchCurrentsWithLinks(java.util.Collection, com.ibm.team.scm.common.internal.util.FetchProfile, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(Collection<ItemId<T>> itemIds, FetchProfile profile, boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
		// Two equal units: one for fetching the currents and one for the links.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		Map<ItemId<T>, T> currents = fetchCurrents(itemIds, profile, shouldRefresh, progress.newChild(1));
		FetchedItems<T> result = FetchedItems.createFromItemIdMap(currents);
		// vResult is the same object as result, so whatever fetchExternalLinks records into
		// vResult is visible in the returned result.
		FetchedItems<IVersionable> vResult = (FetchedItems<IVersionable>) (FetchedItems)result; // cast through the raw type to pass the items as versionables
		RepoFetcher.fetchExternalLinks(getRepository(), vResult, progress.newChild(1));
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#refresh(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
		// This flushes the process-wide default EraCache, not a cache owned by this context, and
		// the monitor is not used.
		EraCache.getDefault().flush();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#addHistoryListener(com.ibm.team.repository.rcp.common.IChangeListener)
	 */
	public void addHistoryListener(IChangeListener toAdd){
	
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#removeHistoryListener(com.ibm.team.repository.rcp.common.IChangeListener)
	 */
	public void removeHistoryListener(IChangeListener toRemove){
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getStates(java.util.Collection, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public abstract <T extends IItem> Map<ItemId<T>, StateId<T>> getStates(Collection<ItemId<T>> itemIds,
			boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException;

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.namespace.IItemContext#getConflictInfo(com.ibm.team.scm.common.internal.util.ItemId)
	 */
	public ConflictInfo getConflictInfo(ItemId<?> item) throws TeamRepositoryException {
		// Null means no conflict information is available for the item unless a subclass overrides
		// this.
		return null;
	}

}
