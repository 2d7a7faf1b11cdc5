// Stand-in for the source-control client library: fetches items by id or state, with the external links of versionable states.
package com.ibm.team.scm.client.internal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.FetchedItems;
import com.ibm.team.scm.common.internal.ItemWithLinks;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.gc.ExternalLinksDTOUtils;
import com.ibm.team.scm.common.internal.util.FetchProfile;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

/** Items the repository does not have are left out of the results. */
public final class RepoFetcher {
	private RepoFetcher() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(ITeamRepository repository, Collection<ItemId<T>> ids, boolean refresh, FetchProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<ItemId<T>, T> result = new LinkedHashMap<>();
		for (ItemId<T> id : ids) {
			IItem item = ((TeamRepository) repository).fetchCurrent(id.getItemUUID());
			if (item != null) {
				result.put(id, (T) item);
			}
		}
		return result;
	}

	public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(ITeamRepository repository, Collection<ItemId<T>> ids, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchCurrents(repository, ids, refresh, FetchProfile.createFullProfile(), monitor);
	}

	public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(ITeamRepository repository, Collection<ItemId<T>> ids, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchCurrents(repository, ids, false, monitor);
	}

	public static <T extends IItem> T fetchCurrent(ITeamRepository repository, ItemId<T> id, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchCurrent(repository, id, false, monitor);
	}

	public static <T extends IItem> T fetchCurrent(ITeamRepository repository, ItemId<T> id, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		return getItem(fetchCurrents(repository, List.of(id), refresh, monitor), id);
	}

	public static <T extends IItem> FetchedItems<T> fetchCurrentsWithLinks(ITeamRepository repository, Collection<ItemId<T>> ids, boolean refresh, FetchProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return withLinks(repository, fetchCurrents(repository, ids, refresh, profile, monitor).values());
	}

	/** @return the states of the configuration's versionables with those ids */
	@SuppressWarnings("unchecked")
	public static <T extends IItem> Map<ItemId<T>, T> fetchCurrents(IConfiguration configuration, Collection<ItemId<T>> ids, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<ItemId<T>, T> result = new LinkedHashMap<>();
		List<?> items = configuration.fetchCompleteItems(ids.stream().map(id -> (IVersionableHandle) id.toHandle()).toList(), monitor);
		int i = 0;
		for (ItemId<T> id : ids) {
			Object item = items.get(i++);
			if (item != null) {
				result.put(id, (T) item);
			}
		}
		return result;
	}

	/** @return the states the configuration has the versionables with those ids in */
	@SuppressWarnings("unchecked")
	public static <T extends IItem> Map<ItemId<T>, StateId<T>> fetchStateIds(IConfiguration configuration, Collection<ItemId<T>> ids, boolean refresh, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<ItemId<T>, StateId<T>> result = new LinkedHashMap<>();
		ScmServer.Config c = ((Configuration) configuration).config();
		for (ItemId<T> id : ids) {
			ScmServer.Node node = c.items.get(id.getItemUUID());
			if (node != null) {
				result.put(id, new StateId<>(id, node.state().getStateId()));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T extends IItem> Map<StateId<T>, T> fetchItems(ITeamRepository repository, Collection<StateId<T>> states, FetchProfile profile, IProgressMonitor monitor) throws TeamRepositoryException {
		Map<StateId<T>, T> result = new LinkedHashMap<>();
		for (StateId<T> state : states) {
			IItem item = ((TeamRepository) repository).fetchState(state.getItemUUID(), state.getStateUUID());
			if (item != null) {
				result.put(state, (T) item);
			}
		}
		return result;
	}

	public static <T extends IItem> Map<StateId<T>, T> fetchItems(ITeamRepository repository, Collection<StateId<T>> states, IProgressMonitor monitor) throws TeamRepositoryException {
		return fetchItems(repository, states, FetchProfile.createFullProfile(), monitor);
	}

	public static <T extends IItem> FetchedItems<T> fetchItemsWithLinks(ITeamRepository repository, Collection<StateId<T>> states, IProgressMonitor monitor) throws TeamRepositoryException {
		return withLinks(repository, fetchItems(repository, states, monitor).values());
	}

	private static <T extends IItem> FetchedItems<T> withLinks(ITeamRepository repository, Collection<T> items) {
		FetchedItems<T> result = new FetchedItems<>();
		for (T item : items) {
			result.put(new ItemWithLinks<>(item, ExternalLinksDTOUtils.create(links(repository, item))));
		}
		return result;
	}

	private static ExternalLinkEntry[] links(ITeamRepository repository, IItem item) {
		ScmServer server = ScmServer.of(repository);
		synchronized (server) {
			return item instanceof IVersionable ? server.links.getOrDefault(item.getStateId(), List.of()).toArray(new ExternalLinkEntry[0]) : new ExternalLinkEntry[0];
		}
	}

	/** Sets the links of each fetched versionable state. */
	public static void fetchExternalLinks(ITeamRepository repository, FetchedItems<IVersionable> items, IProgressMonitor monitor) {
		for (StateId<IVersionable> state : items.keySet()) {
			ItemWithLinks<IVersionable> item = items.getItemWithLinks(state);
			item.setLinks(ExternalLinksDTOUtils.create(links(repository, item.getItem())));
		}
	}

	/** @return the value fetched for the id */
	public static <T extends IItem, V> V getItem(Map<ItemId<T>, V> fetched, ItemId<T> id) throws ItemNotFoundException {
		V value = fetched.get(id);
		if (value == null) {
			throw new ItemNotFoundException(id.toHandle());
		}
		return value;
	}

	public static <T extends IItem> ItemWithLinks<T> getItemWithLinks(FetchedItems<T> fetched, ItemId<T> id) throws ItemNotFoundException {
		for (StateId<T> state : fetched.keySet()) {
			if (state.getItemId().equals(id)) {
				return fetched.getItemWithLinks(state);
			}
		}
		throw new ItemNotFoundException(id.toHandle());
	}
}
