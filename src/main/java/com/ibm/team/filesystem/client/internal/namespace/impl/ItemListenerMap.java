/*
 * Tracks, for each observed item, its change listeners and the last state UUID reported for it,
 * and notifies those listeners with PROP_STATE_ID when a reported state differs from the recorded
 * one. Every check and update locks the one synchronized map, which getMutex exposes so callers
 * can lock it while reading the live key set. A dirty flag per item gates notification: once a
 * change has fired, later changes are only recorded until touch clears the flag for that item.
 */
package com.ibm.team.filesystem.client.internal.namespace.impl;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ItemListenerMap implements IItemStateSelector {
    /**
     * Per-item record; all of its methods lock the outer map, so they share one lock with the map
     * operations.
     */
    private final class ListenerStruct
    {
        /**
         * Last reported state UUID; null until the first setState.
         */
        public UUID stateId;
        /**
         * Holds null for no listener, a single IChangeListener, an ArrayList, or, once more than
         * 16 are added, a HashSet.
         */
        public Object listeners;
        /**
         * Starts true, so a new entry fires nothing on its first state change until touch has
         * cleared the flag.
         */
        public boolean isDirty = true;

        /**
         * Returns true only when the listener was not already held, using equals, which lets the
         * caller count each distinct listener once.
         */
        public boolean addListener(IChangeListener listener)
        {
            synchronized (mapItemIdOntoListenerStruct) {
                if (listeners == null) {
                    listeners = listener;
                    return true;
                } else if (listeners instanceof IChangeListener) {
                    IChangeListener last = (IChangeListener) listeners;
                    if (last.equals(listener)) {
                        return false;
                    } else {
                        // A second distinct listener turns the single reference into a list that
                        // keeps both.
                        ArrayList listenerList = new ArrayList();
                        listenerList.add(last);
                        listenerList.add(listener);
                        listeners = listenerList;
                        return true;
                    }
                } else if (listeners instanceof Collection) {
                    Collection listenerList = (Collection) listeners;
                    if (listenerList.contains(listener)) {
                        return false;
                    } else {
                        listenerList.add(listener);
                        // Example: adding the 17th listener to the list gives size 17, so the
                        // listeners are copied into a HashSet and later contains checks avoid a
                        // linear scan.
                        if (listenerList instanceof List && listenerList.size() > 16) {
                            HashSet listenerSet = new HashSet();
                            listenerSet.addAll(listenerList);
                            listeners = listenerSet;
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }

        public boolean removeListener(IChangeListener listener)
        {
            synchronized (mapItemIdOntoListenerStruct) {
                if (listeners == null) {
                    return false;
                } else if (listeners == listener) {
                    listeners = null;
                    return true;
                } else if (listeners instanceof Collection) {
                    Collection listenerList = (Collection) listeners;
                    boolean result = listenerList.remove(listener);
                    if (listenerList.isEmpty()) {
                        listenerList = null;
                    }
                    return result;
                } else {
                    return false;
                }
            }
        }

        /**
         * The reported state is not compared; any touch for this item re-arms notification.
         */
        public void touch(StateId reportedState) {
            synchronized (mapItemIdOntoListenerStruct) {
                // Clear the dirty flag so the next state change notifies
                // the listeners again.
                isDirty = false;
            }
        }

        /**
         * Example: with stateId A and isDirty false, setState(B) stores B, sets isDirty, and
         * notifies each listener; a later setState(C) before any touch stores C but notifies no
         * one. Reporting A again while A is stored does nothing.
         */
        public void setState(StateId newState) {
            // Now for the harder case, we have a state id for something we
            // are observing. Are we observing the right guy?
            IChangeListener[] listenerArray;
            synchronized (mapItemIdOntoListenerStruct) {
                // The new state is stored even when no notification follows, so resolveState
                // reflects the latest report.
                if (stateId == null || !newState.getStateUUID().equals(stateId)) {
                    // If we have a different state id, then we are dirty.
                    stateId = newState.getStateUUID();

                    if (isDirty) {
                        // Someone else asked us to fire while I was playing.
                        // Give up this time.
                        return;
                    }

                    // Now we are dirty.
                    isDirty = true;

                    // Hook up all the listeners. This will notify people
                    // that they need to rebuild their cached representations.
                    if (listeners == null) {
                        // Uh-oh, not listening any more.
                        return;
                    } else if (listeners instanceof IChangeListener) {
                        listenerArray = new IChangeListener[] {
                                (IChangeListener) listeners };
                    } else if (listeners instanceof Collection) {
                        Collection listenerList = (Collection) listeners;
                        // Listeners are copied under the lock so they can be called after it is
                        // released.
                        listenerArray = (IChangeListener[]) listenerList.toArray(new IChangeListener[listenerList
                                .size()]);
                    } else {
                        // None of the above? Bad juju. Return here to avoid a
                        // NPE.
                        return;
                    }
                } else {
                    // Nothing to do here for no actual change.
                    return;
                }
            }
            // Notification runs outside the lock, so a listener can call back into this map
            // without blocking on the mutex held by the notifying thread.
            ItemId itemId = newState.getItemId();
            for (int i = 0; i < listenerArray.length; i++) {
                IChangeListener next = listenerArray[i];
                next.changed(itemId, IItemContext.PROP_STATE_ID);
            }
        }

    }

    /**
     * Keys are item IDs and values are ListenerStruct entries; this object is also the shared
     * lock.
     */
    private Map mapItemIdOntoListenerStruct = Collections.synchronizedMap(new HashMap());

    public void addStates(List newStates) {
        Iterator iter = newStates.iterator();
        while (iter.hasNext()) {
            StateId next = (StateId) iter.next();
            addState(next);
        }
    }

    /**
     * Reports for items with no entry are dropped; only observed items record states.
     */
    public void addState(StateId newState) {
        ListenerStruct listenerStruct = null;
        synchronized (mapItemIdOntoListenerStruct) {
            listenerStruct = (ListenerStruct) mapItemIdOntoListenerStruct.get(newState.getItemId());
        }
        if (listenerStruct != null) {
            listenerStruct.setState(newState);
        }
    }

    /**
     * Holds the lock across the whole batch so each item in it is touched under one acquisition.
     */
    public void touch(Collection toTouch) {
        synchronized (mapItemIdOntoListenerStruct) {
            Iterator iter = toTouch.iterator();
            while (iter.hasNext()) {
                StateId next = (StateId) iter.next();
                touch(next);
            }
        }
    }

    public void touch(StateId itemId) {
        synchronized (mapItemIdOntoListenerStruct) {
            ListenerStruct listenerStruct = (ListenerStruct) mapItemIdOntoListenerStruct.get(itemId.getItemId());
            if (listenerStruct != null) {
                listenerStruct.touch(itemId);
            }
        }
    }

    /**
     * Creates the entry on the first listener for an item; the result is true only when the
     * listener is new for that item.
     */
    public boolean addListener(ItemId itemId, IChangeListener listener) {
        synchronized (mapItemIdOntoListenerStruct) {
            ListenerStruct listenerStruct = (ListenerStruct) mapItemIdOntoListenerStruct.get(itemId);
            if (listenerStruct == null) {
                listenerStruct = new ListenerStruct();
                mapItemIdOntoListenerStruct.put(itemId, listenerStruct);
            }
            return listenerStruct.addListener(listener);
        }
    }

    public boolean removeListener(ItemId itemId, IChangeListener listener) {
        synchronized (mapItemIdOntoListenerStruct) {
            ListenerStruct listenerStruct = (ListenerStruct) mapItemIdOntoListenerStruct.get(itemId);
            if (listenerStruct != null) {
                return listenerStruct.removeListener(listener);
            }
            return false;
        }
    }

    /**
     * Returning the map itself lets callers hold the same lock that every method here takes.
     */
    public Object getMutex() {
        return mapItemIdOntoListenerStruct;
    }

    public boolean hasListener(ItemId handle) {
        synchronized (mapItemIdOntoListenerStruct) {
            return mapItemIdOntoListenerStruct.containsKey(handle);
        }
    }

    public boolean isEmpty() {
        synchronized (mapItemIdOntoListenerStruct) {
            return mapItemIdOntoListenerStruct.isEmpty();
        }
    }

    /**
     * The key set is a live view of the synchronized map, so iterating it needs the lock from
     * getMutex.
     */
    public Set getItemsBeingObserved() {
        return mapItemIdOntoListenerStruct.keySet();
    }

    /**
     * Yields null when the item is not observed or has had no state reported yet.
     */
    public UUID resolveState(ItemId statelessHandle) {
        synchronized (mapItemIdOntoListenerStruct) {
            ListenerStruct listenerStruct = (ListenerStruct) mapItemIdOntoListenerStruct.get(statelessHandle);
            if (listenerStruct == null) {
                return null;
            }
            return listenerStruct.stateId;
        }
    }
}
