// Stand-in for the repository client library: fetches items from the in-memory repository and keeps their shared states.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The shared state of an item is the last state fetched or saved through this repository. Saves of
 * the repository change it and tell the listeners of the item and of its type, in the saving thread.
 */
@SuppressWarnings("rawtypes")
public class ItemManager implements IItemManager {
	private final TeamRepository repository;
	private final Map<UUID, IItem> shared = new HashMap<>();
	private final Map<Object, Set<ISharedItemChangeListener>> listeners = new HashMap<>();

	public ItemManager(TeamRepository repository) {
		this.repository = repository;
	}

	public ITeamRepository teamRepository() {
		return repository;
	}

	public IItem fetchCompleteItem(IItemHandle handle, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		IItem item = fetch(handle, flags, monitor);
		if (item == null) {
			throw new ItemNotFoundException(handle);
		}
		return item;
	}

	public List fetchCompleteItems(List handles, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IItem> result = new ArrayList<>(handles.size());
		for (Object handle : handles) {
			result.add(handle == null ? null : fetch((IItemHandle) handle, flags, monitor));
		}
		return result;
	}

	public IFetchResult fetchCompleteItemsPermissionAware(List handles, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
		FetchResult result = new FetchResult();
		for (Object handle : handles) {
			IItem item = fetch((IItemHandle) handle, flags, monitor);
			if (item == null) {
				result.notFound.add((IItemHandle) handle);
			} else {
				result.retrieved.add(item);
			}
		}
		return result;
	}

	/**
	 * The properties argument is ignored in this stub, which returns complete items, unlike the
	 * library, where only the named properties are fetched.
	 */
	public List fetchPartialItems(List handles, int flags, Collection properties, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchCompleteItems(handles, flags, monitor);
	}

	private IItem fetch(IItemHandle handle, int flags, IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		boolean refresh = (flags & REFRESH) != 0;
		if (!refresh) {
			IItem known = getImmutableState(handle);
			if (known != null) {
				repository.statistics().recordCacheUse(handle.getItemType(), true, false);
				return known;
			}
		}
		repository.statistics().recordCacheUse(handle.getItemType(), false, refresh);
		IItem item = repository.fetch(handle);
		if (item != null && !handle.hasStateId()) {
			synchronized (shared) {
				shared.put(item.getItemId(), item);
			}
		}
		return item;
	}

	public IItem getSharedItemIfKnown(IItemHandle handle) {
		synchronized (shared) {
			return shared.get(handle.getItemId());
		}
	}

	public IItem getImmutableState(IItemHandle handle) {
		IItem known = getSharedItemIfKnown(handle);
		if (known != null && (!handle.hasStateId() || handle.getStateId().equals(known.getStateId()))) {
			return known;
		}
		return handle.hasStateId() ? repository.fetch(handle) : null;
	}

	/** @return the number of shared items of the type, of all types for null */
	long sharedItemCount(IItemType itemType) {
		synchronized (shared) {
			return shared.values().stream().filter(i -> itemType == null || i.getItemType() == itemType).count();
		}
	}

	/**
	 * Makes the state saved in the repository the shared one and tells the listeners.
	 *
	 * @param after
	 *            the new state, or null if the item was deleted
	 */
	void itemChanged(IItem before, IItem after, IItemHandle item) {
		synchronized (shared) {
			if (after == null) {
				shared.remove(item.getItemId());
			} else {
				shared.put(item.getItemId(), after);
			}
		}
		ISharedItemChangeEvent event = new ISharedItemChangeEvent() {
			public IItem getBeforeState() {
				return before;
			}

			public IItem getAfterState() {
				return after;
			}
		};
		Set<ISharedItemChangeListener> toTell = new LinkedHashSet<>();
		synchronized (listeners) {
			toTell.addAll(listeners.getOrDefault(item.getItemId(), Collections.emptySet()));
			toTell.addAll(listeners.getOrDefault(item.getItemType(), Collections.emptySet()));
		}
		for (ISharedItemChangeListener listener : toTell) {
			listener.itemsChanged(Collections.singletonList(event));
		}
	}

	private void addListener(Object key, ISharedItemChangeListener listener) {
		synchronized (listeners) {
			listeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(listener);
		}
	}

	private void removeListener(Object key, ISharedItemChangeListener listener) {
		synchronized (listeners) {
			Set<ISharedItemChangeListener> set = listeners.get(key);
			if (set != null && set.remove(listener) && set.isEmpty()) {
				listeners.remove(key);
			}
		}
	}

	public void addItemChangeListener(IItemHandle item, ISharedItemChangeListener listener) {
		addListener(item.getItemId(), listener);
	}

	public void removeItemChangeListener(IItemHandle item, ISharedItemChangeListener listener) {
		removeListener(item.getItemId(), listener);
	}

	public void addItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
		addListener(itemType, listener);
	}

	public void removeItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
		removeListener(itemType, listener);
	}

	private static class FetchResult implements IFetchResult {
		final List<IItem> retrieved = new ArrayList<>();
		final List<IItemHandle> notFound = new ArrayList<>();

		public List getRetrievedItems() {
			return retrieved;
		}

		public List getMissingItems() {
			return notFound;
		}

		public List<IItemHandle> getNotFoundItems() {
			return notFound;
		}

		/**
		 * Read permission is never checked in this stub, so this list is always empty and
		 * hasPermissionDeniedItems is always false, while the library lists here the handles of
		 * items the user may not read.
		 */
		public List<IItemHandle> getPermissionDeniedItems() {
			return Collections.emptyList();
		}

		public boolean hasMissingItems() {
			return !notFound.isEmpty();
		}

		public boolean hasPermissionDeniedItems() {
			return false;
		}
	}
}
