// Stand-in for the repository client library: a disk-backed hash map that keeps the values last used in memory.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.util.LinkedHashMap;
import java.util.Map;

public class CachedDiskBackedHashMap<K, V> extends DiskBackedHashMap<K, V> {
	private static final int CACHE_SIZE = 256;

	private final Map<Object, V> cache = new LinkedHashMap<Object, V>(16, .75f, true) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<Object, V> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	public CachedDiskBackedHashMap() {
		super();
	}

	public V get(Object key) {
		if (cache.containsKey(key))
			return cache.get(key);
		V v = super.get(key);
		if (v != null)
			cache.put(key, v);
		return v;
	}

	public V put(K key, V value) {
		cache.put(key, value);
		return super.put(key, value);
	}

	public V remove(Object key) {
		cache.remove(key);
		return super.remove(key);
	}

	public void clear() {
		cache.clear();
		super.clear();
	}
}
