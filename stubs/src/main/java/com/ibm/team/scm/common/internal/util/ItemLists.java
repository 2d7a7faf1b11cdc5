// Stand-in for the source-control common library: converts lists of handles, items, ids and states.
package com.ibm.team.scm.common.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponent;

public final class ItemLists {
	private ItemLists() {
	}

	public static <T extends IItem> List<ItemId<T>> handlesToIds(Collection<? extends IItemHandle> handles) {
		List<ItemId<T>> result = new ArrayList<>(handles.size());
		for (IItemHandle next : handles) {
			result.add(new ItemId<T>(next));
		}
		return result;
	}

	/** @return handles to the items, with no state */
	@SuppressWarnings("unchecked")
	public static <H extends IItemHandle> List<H> idsToHandles(Collection<? extends ItemId<?>> ids) {
		List<H> result = new ArrayList<>(ids.size());
		for (ItemId<?> next : ids) {
			result.add((H) next.toHandle());
		}
		return result;
	}

	/** @param handles handles with a state id */
	public static <T extends IItem> List<StateId<T>> handlesToStates(Collection<? extends IItemHandle> handles) {
		List<StateId<T>> result = new ArrayList<>(handles.size());
		for (IItemHandle next : handles) {
			result.add(new StateId<T>(next));
		}
		return result;
	}

	public static <T extends IItem> List<StateId<T>> itemsToStates(Collection<T> items) {
		return handlesToStates(items);
	}

	public static <T extends IItem> List<ItemId<T>> statesToIds(Collection<StateId<T>> states) {
		List<ItemId<T>> result = new ArrayList<>(states.size());
		for (StateId<T> next : states) {
			result.add(next.getItemId());
		}
		return result;
	}

	public static <K, T extends IItem> Map<K, ItemId<T>> mapOfHandlesToMapOfIds(Map<K, ? extends IItemHandle> handles) {
		Map<K, ItemId<T>> result = new HashMap<>();
		for (Map.Entry<K, ? extends IItemHandle> next : handles.entrySet()) {
			result.put(next.getKey(), new ItemId<T>(next.getValue()));
		}
		return result;
	}

	public static <T extends IItem> List<SiloedItemId<T>> makeSiloed(Collection<ItemId<T>> ids, ItemId<IComponent> component) {
		List<SiloedItemId<T>> result = new ArrayList<>(ids.size());
		for (ItemId<T> next : ids) {
			result.add(SiloedItemId.create(next, component));
		}
		return result;
	}

	/** @return the ids of those in the component */
	public static <T extends IItem> List<ItemId<T>> unSilo(Collection<SiloedItemId<T>> ids, ItemId<IComponent> component) {
		List<ItemId<T>> result = new ArrayList<>(ids.size());
		for (SiloedItemId<T> next : ids) {
			if (next.getComponent().equals(component)) {
				result.add(next.getItemId());
			}
		}
		return result;
	}
}
