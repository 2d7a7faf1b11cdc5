/*
 * Holds a store that subclasses load through initEntries, exposes it through a Map view that
 * treats an unloaded store as empty, and pairs it with a read/write lock taken with acquire and
 * dropped with release. The constructor loads the store at once only if the given file exists;
 * otherwise the first put or putAll loads it. Reads on an unloaded store return empty results
 * without loading it, and close closes the store only if it was loaded.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Base class encapsulating a lock and a map
 */
public abstract class LockableMap<K,V> {

	protected Store<K,V> entries;	
	private Map<K,V> entriesProxy;
	private IPath path;
	private ReadWriteLock mapLock = new ReadWriteLock();

	public LockableMap(IPath path, File f) {
		this.path = path;
		init(f);
	}

	protected void init(File f) {
		if (f.exists()) {
			initEntries();
		}
		// Each method synchronizes on the proxy itself, separate from mapLock, so it guards a
		// single call; keeping several calls consistent needs the lock from acquire.
		entriesProxy = new Map<K,V>() {

			public synchronized void clear() {
				if (entries != null)
					entries.clear();
			}

			public synchronized boolean containsKey(Object key) {
				if (entries != null)
					return entries.containsKey(key);
				return false;
			}

			public synchronized boolean containsValue(Object value) {
				if (entries != null)
					return entries.containsValue(value);
				return false;
			}

			public synchronized Set<Map.Entry<K, V>> entrySet() {
                if (entries != null)
                    return entries.entrySet();
                return Collections.emptySet();
			}

			public synchronized V get(Object key) {
				if (entries != null)
					return entries.get(key);
				return null;
			}

			public synchronized boolean isEmpty() {
				if (entries != null)
					return entries.isEmpty();
				return true;
			}

			public synchronized Set<K> keySet() {
                if (entries != null)
                    return entries.keySet();
                return Collections.emptySet();
			}

			public synchronized V put(K key, V value) {
				// initEntries must assign entries, or the put on the next line fails.
				if (entries == null)
					initEntries();
				return entries.put(key, value);
			}

			public synchronized void putAll(Map<? extends K, ? extends V> map) {
				if (entries == null)
					initEntries();
				entries.putAll(map);
			}

			public synchronized V remove(Object key) {
				if (entries != null)
					return entries.remove(key);
				return null;
			}

			public synchronized int size() {
				if (entries != null)
					return entries.size();
				return 0;
			}

			public synchronized Collection<V> values() {
				if (entries != null)
					return entries.values();
				return Collections.emptyList();
			}
			
		};
	}

	/**
	 * Implementations must assign the entries field; both init and the proxy's put and putAll rely
	 * on that.
	 */
	protected abstract void initEntries();

	/**
	 * Return a synchronized Map view of this index.
	 */
	public Map<K,V> entries() {
		return entriesProxy;
	}

	/**
	 * Acquire the map's lock for read or write access
	 */
	public void acquire(boolean exclusive) {
		// True asks for the exclusive write lock, false for a shared read lock.
		if (exclusive)
			mapLock.acquireWrite();
		else
			mapLock.acquireRead();
	}

	/**
	 * Release the map's lock
	 */
	public boolean release() throws FileSystemException {
		return mapLock.release();
	}

	/**
	 * Return this index's location.
	 */
	public IPath getPath() {
		return path;
	}
	
	public void close() throws IOException {
		if (entries != null)
			entries.close();
	}

}
