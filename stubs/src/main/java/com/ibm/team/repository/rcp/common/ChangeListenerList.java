// Stand-in for the repository rich client library: a list of change listeners, each told of changes.
package com.ibm.team.repository.rcp.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChangeListenerList {
	private final List<IChangeListener> listeners = new CopyOnWriteArrayList<>();

	/** Adds the listener unless it is in the list already. */
	public void add(IChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void remove(IChangeListener listener) {
		listeners.remove(listener);
	}

	public boolean isEmpty() {
		return listeners.isEmpty();
	}

	/** Tells each listener, in the order they were added. */
	public void notifyListeners(Object source, Object property) {
		for (IChangeListener listener : listeners) {
			listener.changed(source, property);
		}
	}
}
