// Stand-in for the source-control common library: fetched item states with their links, by state.
package com.ibm.team.scm.common.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

public final class FetchedItems<T extends IItem> {
	private final Map<StateId<T>, ItemWithLinks<T>> items = new LinkedHashMap<>();

	/** @return the items of the map, with no links yet */
	public static <T extends IItem> FetchedItems<T> createFromItemIdMap(Map<ItemId<T>, T> items) {
		FetchedItems<T> result = new FetchedItems<>();
		for (T next : items.values()) {
			result.put(new ItemWithLinks<>(next));
		}
		return result;
	}

	public void put(ItemWithLinks<T> item) {
		items.put(StateId.forItem(item.getItem()), item);
	}

	public Set<StateId<T>> keySet() {
		return items.keySet();
	}

	/** @return the state with its links, or null when it was not fetched */
	public ItemWithLinks<T> getItemWithLinks(StateId<T> state) {
		return items.get(state);
	}

	/** @return the links of the state, or null when it was not fetched */
	public ExternalLinks getLinks(StateId<T> state) {
		ItemWithLinks<T> item = items.get(state);
		return item == null ? null : item.getLinks();
	}
}
