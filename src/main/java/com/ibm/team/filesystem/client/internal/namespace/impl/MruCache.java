/*
 * Forwards each operation unchanged to a SoftValueMap and keeps no state of its own, so any
 * eviction or reference behaviour is that map's.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.repository.rcp.common.collection.SoftValueMap;

import java.util.Map;

public final class MruCache<K, V> {

    /**
     * Sole storage.
     */
    private SoftValueMap<K, V> mapKeysOntoValues = new SoftValueMap<K, V>();

    public void clear() {
        mapKeysOntoValues.clear();
    }

    public void put(K key, V value) {
        mapKeysOntoValues.put(key, value);
    }

    public V get(K key) {
        return mapKeysOntoValues.get(key);
    }

    public boolean containsKey(K key) {
        return mapKeysOntoValues.containsKey(key);
    }

    public void remove(K key) {
        mapKeysOntoValues.remove(key);
    }

    public void putAll(Map<K, V> toPut) {
        mapKeysOntoValues.putAll(toPut);
    }
}
