/*
 * Wraps another LRU cache and makes flush, get, keys, put and clone take this wrapper's lock, so
 * only one such call runs at a time.
 */
package com.ibm.team.filesystem.client.internal.utils;

import java.util.Iterator;

public class SynchronizedLRUCache <KeyType, ValueType> implements ILRUCache<KeyType, ValueType> {

	final ILRUCache<KeyType,ValueType> wrapped;
	
	public SynchronizedLRUCache(ILRUCache<KeyType, ValueType> wrapped) {
		this.wrapped=wrapped;
	}
	
	public void setListener(LRUCacheListener<KeyType, ValueType> listener) {
		wrapped.setListener(listener);
	}

	public synchronized void flush() {
		wrapped.flush();
	}

	public synchronized ValueType get(KeyType key) {
		return wrapped.get(key);
	}

	/**
	 * Only the call that returns the iterator holds the lock; stepping through that iterator
	 * happens outside it.
	 */
	public synchronized Iterator<KeyType> keys() {
		return wrapped.keys();
	}

	public synchronized ValueType put(KeyType key, ValueType value) {
		return wrapped.put(key, value);
	}
	
	/**
	 * Returns the wrapped cache's clone, not a synchronized wrapper around that clone.
	 */
	public synchronized Object clone() {
		return wrapped.clone();
	}

}
