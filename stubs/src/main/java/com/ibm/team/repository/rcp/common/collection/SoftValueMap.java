// Stand-in for the repository rich client library: a map whose values the garbage collector may take when memory runs short.
package com.ibm.team.repository.rcp.common.collection;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/** A taken value leaves its key out of the map. Null values are kept and never taken. */
public class SoftValueMap<K, V> {
	private static final Object NULL = new Object();

	private final Map<K, Value<K>> map = new HashMap<>();
	private final ReferenceQueue<Object> taken = new ReferenceQueue<>();

	private static final class Value<K> extends SoftReference<Object> {
		final K key;

		Value(K key, Object value, ReferenceQueue<Object> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	private void purge() {
		Reference<?> reference;
		while ((reference = taken.poll()) != null) {
			Value<?> value = (Value<?>) reference;
			if (map.get(value.key) == value) {
				map.remove(value.key);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized V get(Object key) {
		purge();
		Value<K> value = map.get(key);
		Object result = value == null ? null : value.get();
		return result == NULL ? null : (V) result;
	}

	public synchronized boolean containsKey(Object key) {
		purge();
		Value<K> value = map.get(key);
		return value != null && value.get() != null;
	}

	/** @return the value the key had, or null */
	@SuppressWarnings("unchecked")
	public synchronized V put(K key, V value) {
		purge();
		Value<K> old = map.put(key, new Value<>(key, value == null ? NULL : value, taken));
		Object result = old == null ? null : old.get();
		return result == NULL ? null : (V) result;
	}

	public synchronized void putAll(Map<? extends K, ? extends V> entries) {
		entries.forEach(this::put);
	}

	public synchronized V remove(Object key) {
		V result = get(key);
		map.remove(key);
		return result;
	}

	public synchronized boolean isEmpty() {
		purge();
		return map.isEmpty();
	}

	public synchronized void clear() {
		map.clear();
	}
}
