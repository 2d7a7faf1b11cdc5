package com.ibm.team.filesystem.client.internal.utils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Cache keeping most recently used values and discarding least recently used
 * ones when cache is getting full. Cache has a fixed total space, and entries
 * occupy some amount of that space, as specified by their value'ss
 * <code>spaceFor(Object)</code>. LRUCache implements a MRU (most
 * recently used) discarding policy - the MRU value is placed at the head of a
 * double-linked list. Cache look-ups (<code>get</code> operations) will move
 * entries to the head of the list, while insertions (<code>put</code>
 * operations) will also place new entries at the head of the list.
 */
public class LRUCache<KeyType,ValueType> implements ILRUCache<KeyType, ValueType> {
	/**
	 * Optional observer; setListener refuses to replace a non-null listener with another non-null
	 * one, so one must be cleared with null first.
	 */
	ILRUCache.LRUCacheListener listener;

	/**
	 * Node of the recency queue: _fPrevious points toward the head (most recent), _fNext toward
	 * the tail (least recent).
	 */
	protected static class LRUCacheEntry<KeyType,ValueType> {

        public KeyType _fKey;

        public ValueType _fValue;
        
        public int _fTimestamp;

		public int _fSpace;
        
        public LRUCacheEntry _fPrevious, _fNext;

        public LRUCacheEntry(KeyType key, ValueType value, int space) {
            this._fKey = key;
            this._fValue= value;
            this._fSpace= space;
        }

        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("LRUCacheEntry [");
            b.append(_fKey);
            b.append("-->");
            b.append(_fValue);
            b.append("]");
            return b.toString();
        }
    }

    public LRUCache() {
        this(DEFAULT_SPACELIMIT);
    }
    
	public void setListener(LRUCacheListener newListener) {
		if (listener != null && newListener != null) {
			throw new IllegalStateException();
		}
		this.listener = newListener;
	}

    public LRUCache(int size) {
        fEntryQueue = null;
        // Table capacity is seeded with the space limit, which equals the entry count when every
        // value takes one unit of space.
        fEntryTable = new HashMap(size); 
        fSpaceLimit = size;
    }
    
    public Object clone() {

        LRUCache newLRUCache = newInstance(fSpaceLimit);
        
        // Walks from tail to head so each privateAdd pushes onto the head, leaving the copy in the
        // same recency order as this cache.
        LRUCacheEntry qEntry = fEntryQueueTail;
        while (qEntry != null) {
            newLRUCache.privateAdd(qEntry._fKey, qEntry._fValue, qEntry._fSpace);
            qEntry = qEntry._fPrevious;
        }
        return newLRUCache;
    }
    
    /**
	 * Returns the ratio of space occupied by cached values over the maximum
	 * authorized occupied space.
	 */
    public double fillingRatio() {
        // Returns a percentage, not a fraction: 30 used of a 120 limit gives 25.0.
        return fCurrentSpace * 100.0 / fSpaceLimit;
    }

    /**
	 * Flushes all entries from the cache.
	 */
    public void flush() {
		fCurrentSpace = 0;
		// The tail is kept before the table and queue are cleared so the old chain can still be
		// walked through _fPrevious links for notifications.
		LRUCacheEntry<KeyType,ValueType> entry= fEntryQueueTail; // Remember tail entry
		fEntryTable = new HashMap(); // Clear entry table
		fEntryQueueTail = null;
		fEntryQueue = null;

		while (entry != null) {
			if (listener != null) {
				// Listener sees removal with shuffle false, as for a real eviction, though the
				// table was already replaced above.
				listener.remove(entry._fKey, entry._fValue, false);
			}
			privateNotifyDeletionFromCache(entry); // Notify of deletion
			assert entry != entry._fPrevious;
			entry = entry._fPrevious;
		}
    }

    /**
     * Flushes the given entry from the cache. Do nothing if entry not
     * in cache.
     * @param key Key of entry to flush
     */
    public void flush(KeyType key) {
        LRUCacheEntry entry= (LRUCacheEntry) fEntryTable.get(key);
        if (entry == null) return;
        privateRemoveEntry(entry, false);
    }
    
    public ValueType get(KeyType key) {
        LRUCacheEntry<KeyType,ValueType> entry= (LRUCacheEntry) fEntryTable.get(key);
        if (entry == null) {
			if (listener != null) {
				listener.miss(key);
			}
            return null;
        }
		if (listener != null) {
			listener.hit(key, entry._fValue);
		}
        // A hit moves the entry to the queue head, protecting it from the next eviction.
        updateTimestamp(entry);
        return entry._fValue;
    }

    /**
     * Returns true if the cache contains the given key.
     * Updates timestamp of entry if found.
     * @param key key to look up
     * @return true if an entry for the key is cached
     */
    public boolean containsKey(KeyType key) {
        LRUCacheEntry<KeyType,ValueType> entry= (LRUCacheEntry) fEntryTable.get(key);
        if (entry == null) {
        	return false;
        }
        updateTimestamp(entry);
        return true;
    }
    
    /**
	 * Returns the current space taken by the cached values.
	 */
    public int getCurrentSpace() {
        return fCurrentSpace;
    }
    
    /**
	 * Answers the total space limit for this LRUCache.
	 */
    public int getSpaceLimit() {
        return fSpaceLimit;
    }
    
    /**
	 * Gets an enumeration of the keys currently in the cache.
	 */
	public Iterator<KeyType> keys() {
		final LinkedList<KeyType> keys = new LinkedList<KeyType>();
		keys.addAll(fEntryTable.keySet());
		
		// Iterates over a snapshot of the keys, so removals during iteration do not disturb it;
		// remove() deletes the last key returned by next().
		return new Iterator<KeyType>() {
			KeyType current;
			public boolean hasNext() {
				if (keys.size() > 0) {
					return true;
				}
				return false;
			}
			public KeyType next() {
				current = keys.remove();
				return current;
			}
			public void remove() {
				removeKey(current);
			}
		};
	}
	
	/**
     * New space is required in the cache.
     * If the space cannot be made available, then answer false.
     * Otherwise, answer true.
     */
    protected boolean makeSpace(int space) {
        
        int limit = getSpaceLimit();
        
        // if space is already available
        if (fCurrentSpace + space <= limit) {
            return true;
        }
        
        // if limit is too small
        if (space > limit) {
            return false;
        }
        
        // flush older entries until enough space is available
        while (fCurrentSpace + space > limit && fEntryQueueTail != null) {
            privateRemoveEntry(fEntryQueueTail, false);
        }

        return true;
    }
    
    protected LRUCache newInstance(int size){
        return new LRUCache(size);
    }
    
    /**
	 * Returns the value cached under the given key without updating its
	 * timestamp.
	 * 
	 * @param key to check for in the cache
	 * 
	 * @return the cached value, or <code>null</code> if the cache does not
	 *         contain the key.
	 */
    public ValueType peek(KeyType key) {
        LRUCacheEntry<KeyType,ValueType> entry= (LRUCacheEntry) fEntryTable.get(key);
        if (entry == null) {
            return null;
        }
        return entry._fValue;
    }
    
    /*
	 * Adds an entry for the value at the given key.
	 * 
	 * @param key - The key to cache the value under
	 * 
	 * @param value - The value to cache unders the key
	 * 
	 * @param spaceOccupied - The amount of space this value occupies
	 */
    protected void privateAdd(KeyType key, ValueType value, int spaceOccupied) {
        // update table
        LRUCacheEntry entry= new LRUCacheEntry(key, value, spaceOccupied);
        privateAddEntry(entry, false);
        return;
    }
    
    /*
	 * Adds the entry to the entry queue.
	 * 
	 * @param entry LRUCacheEntry to add to the table and queue
	 */
    protected void privateAddEntry(LRUCacheEntry<KeyType,ValueType> entry, boolean shuffle){
		// shuffle true means the entry is only being moved to the head; table and space totals are
		// then left as they are.
		if (listener != null) {
			listener.add(entry._fKey, entry._fValue, shuffle);
		}
    	if (!shuffle) {
    		fEntryTable.put(entry._fKey, entry);
    		fCurrentSpace += entry._fSpace;
    	}

    	// The counter is an int and wraps after Integer.MAX_VALUE accesses; queue order, not the
    	// timestamp, decides eviction.
    	entry._fTimestamp = fTimestampCounter++;
		entry._fNext = fEntryQueue;
		entry._fPrevious = null;
		if (fEntryQueue == null) {
			fEntryQueueTail = entry;
		} else {
			fEntryQueue._fPrevious = entry;
		}
		fEntryQueue = entry;
    }
    
    /*
	 * Notification entry felt from cache. This will happen either because the
	 * entry has been removed or replaced by a new entry. Default is to do
	 * nothing. Subclasses may override.
	 */
    protected void privateNotifyDeletionFromCache(LRUCacheEntry entry) {
    	// do nothing
    }
    
    /*
	 * Removes the entry from the entry queue.
	 */
    protected void privateRemoveEntry(LRUCacheEntry<KeyType,ValueType> entry, boolean shuffle){
        LRUCacheEntry previous = entry._fPrevious;
        LRUCacheEntry next = entry._fNext;
		if (listener != null) {
			listener.remove(entry._fKey, entry._fValue, shuffle);
		}

		// On a shuffle the entry stays in the table and is not reported as deleted, since it is
		// re-added at once.
		if (!shuffle) {
			fEntryTable.remove(entry._fKey);
			fCurrentSpace -= entry._fSpace;
			privateNotifyDeletionFromCache(entry);
		}

        // Unlinks the node, moving the head or tail pointer when the node sits at either end.
        if (previous == null) { fEntryQueue = next; } else { previous._fNext = next; }
        if (next == null) { fEntryQueueTail = previous; } else { next._fPrevious = previous; }
    }
    
    /**
     * Adds the given value to the cache. Associates given
     * key with given value.
     * @param key key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     */
    public ValueType put(KeyType key, ValueType value) {
        
        // value is too big to be cached: flush it from cache if it was already there
        int spaceFor = spaceFor(value);
        LRUCacheEntry<KeyType, ValueType> entry = (LRUCacheEntry)fEntryTable.get(key);
        if (entry != null) {
        	int spaceForOld = entry._fSpace;
        	// Space the cache would hold if the old value were swapped for the new one, e.g.
        	// current 50, old 10, new 30 gives 70.
        	int newSize = getCurrentSpace() - spaceForOld + spaceFor;
        	if (newSize <= getSpaceLimit()) {
        		updateTimestamp(entry);
        		entry._fValue = value;
        		entry._fSpace = spaceFor;
        		fCurrentSpace = newSize;
        		return value;
        	}
        	// Replacement would exceed the limit, so the old entry is dropped and the value goes
        	// through the normal eviction path.
        	privateRemoveEntry(entry, false);
        }
        if (!makeSpace(spaceFor)) {
        	// Value too large to cache: it is returned but not stored, and any previous entry for
        	// the key is already gone.
        	return value;
        }
        privateAdd(key, value, spaceFor);
        return value;
    }

    /**
     * Removes key and its associated value from cache.
     * @param key key with which the specified value is to be associated.
     */
    public ValueType removeKey(KeyType key){
    	LRUCacheEntry<KeyType,ValueType> entry= (LRUCacheEntry) fEntryTable.get(key);
        if (entry == null) {
            return null;
        }
        ValueType value = entry._fValue;
        privateRemoveEntry(entry, false);
        return value;
    }

    /**
     * Sets the maximum authorized amount of space for the cached values.
     * Old values are flushed if necessary.
     * @param limit maximum authorized amount of space for the cached values
     */
    public void setSpaceLimit(int limit) {
        if (limit < fSpaceLimit) {
            // Evicts as if adding the shrink amount under the old limit; e.g. limit 100 to 60 with
            // 90 used evicts down to at most 60 used.
            makeSpace(fSpaceLimit - limit);
        }
        fSpaceLimit= limit;
    } 
    
    /**
     * Returns the space taken by the given value.
     * @param value value to measure
     * @return space taken by the given value
     */
    protected int spaceFor(Object value){
    	// Values without a declared footprint count as one unit each, so the limit acts as an
    	// entry count.
    	if (value instanceof ILRUCacheable) {
    		return ((ILRUCacheable)value).getCacheFootprint();
    	}
    	return 1;
    }
    
    /**
     * Returns a String representation of this LRUCache
     */
    public String toString(){
        return toStringFillingRation("LRUCache"); //$NON-NLS-1$
    }
    
    /**
     * Returns a String representation of this LRUCache
     */
    public String toStringFillingRation(String name){
        StringBuffer buffer = new StringBuffer(name);
        buffer.append('[').append(getSpaceLimit()).append("]: "); //$NON-NLS-1$
        // Formatted with the default locale's number format.
        buffer.append(NumberFormat.getInstance().format(fillingRatio()) + "% full"); //$NON-NLS-1$
        return buffer.toString();
    }
    
    /*
	 * Updates the timestamp for the given entry, ensuring that the queue is
	 * kept in time order (oldest at the end).
	 */
    protected void updateTimestamp(LRUCacheEntry entry){
    	entry._fTimestamp = fTimestampCounter++;
		// if already the most recent, nothing to do
		if (fEntryQueue == entry) {
			return;
		}
		this.privateRemoveEntry(entry, true);
		this.privateAddEntry(entry, true);
	}

	/**
     * Maximum amount of space in the cache.
     */
    protected int fSpaceLimit;
    
    /**
     * Amount of space currently used in the cache.
     */
    protected int fCurrentSpace;
    
    /**
     * Hash table for fast random access to cache entries.
     */
    protected HashMap fEntryTable;
    
    /**
     * Start of queue of entries ordered by date (read or write date)
     */
    protected LRUCacheEntry fEntryQueue;
    
    /**
     * End of queue of entries ordered by date (read or write date)
     */
    protected LRUCacheEntry fEntryQueueTail = null;

    /*
	 * A counter of the time (incremented at each read or write access)
	 */
    protected int fTimestampCounter = 0;
    
    /*
	 * The default space limit (ie. 100 entries)
	 */
    protected final static int DEFAULT_SPACELIMIT = 100;
}
