/*
 * Declares a cache keyed by KeyType with lookup, insertion, key iteration, flushing and cloning,
 * plus an optional listener that is told of adds, removes, hits and misses.
 */
package com.ibm.team.filesystem.client.internal.utils;

import java.util.Iterator;

public interface ILRUCache<KeyType,ValueType> extends Cloneable {
    public abstract class LRUCacheListener<K, V>
    {
        public void add(K key, V value, boolean isShuffle){}
        public void remove(K key, V value, boolean isShuffle){}
        public void miss(K key){}
        public void hit(K key, V value){}
    }

    public void setListener(LRUCacheListener<KeyType,ValueType> listener);

    public Object clone();

    public void flush();

    public ValueType get(KeyType key);

    public Iterator<KeyType> keys();

    public ValueType put(KeyType key, ValueType value);
}
