// Stand-in for the repository rich client library: helpers for collections.
package com.ibm.team.repository.rcp.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {
	/** Adds the value to the list of the key, making the list if the key has none. */
	public static <K, V> void addToMapOfLists(Map<K, List<V>> map, K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** @return the values of the keys, in the order of the keys; keys not in the map are left out */
	public static <K, V> List<V> reorderValues(Map<K, V> map, List<K> keys) {
		List<V> result = new ArrayList<>(keys.size());
		for (K key : keys) {
			if (map.containsKey(key)) {
				result.add(map.get(key));
			}
		}
		return result;
	}

	/** @return the elements, each once, in their first order */
	public static <T> Set<T> asSet(Collection<T> elements) {
		return new LinkedHashSet<>(elements);
	}
}
