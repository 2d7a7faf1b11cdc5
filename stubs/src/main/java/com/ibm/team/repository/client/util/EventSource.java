// Stand-in for the repository client library: queues events and hands them to the listeners of their category on a background thread.
package com.ibm.team.repository.client.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.LogFactory;

/**
 * Events are delivered in the order they were queued, in batches, one batch at a time per source;
 * a listener's failure is logged and does not stop the others.
 */
public class EventSource implements IEventSource {
	private static final ExecutorService DELIVERY = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Event delivery"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	private final Map<Object, List<IListener>> listeners = new LinkedHashMap<>();
	private final List<Object[]> queue = new ArrayList<>();
	private boolean busy;

	public synchronized void addGenericListener(Object category, IListener listener) {
		List<IListener> list = listeners.computeIfAbsent(category, c -> new CopyOnWriteArrayList<>());
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeGenericListener(Object category, IListener listener) {
		List<IListener> list = listeners.get(category);
		if (list != null) {
			list.remove(listener);
		}
	}

	public synchronized void purgeGenericListener(IListener listener) {
		for (List<IListener> list : listeners.values()) {
			list.remove(listener);
		}
	}

	/** @return true if a listener is registered for some category */
	public synchronized boolean hasGenericListeners() {
		return listeners.values().stream().anyMatch(list -> !list.isEmpty());
	}

	/** Queues the event for the listeners of its event type. */
	public void queueEvent(IEvent event) {
		queueEvent(event.getEventType(), event);
	}

	/** Queues the event for the listeners of the given category. */
	protected synchronized void queueEvent(Object category, IEvent event) {
		queue.add(new Object[] {category, event});
		if (!busy) {
			busy = true;
			DELIVERY.execute(this::deliver);
		}
	}

	/** @return true while queued events are not yet all delivered */
	public synchronized boolean internalIsBusy() {
		return busy;
	}

	private void deliver() {
		while (true) {
			Map<IListener, List<IEvent>> batches = new LinkedHashMap<>();
			synchronized (this) {
				if (queue.isEmpty()) {
					busy = false;
					return;
				}
				for (Object[] queued : queue) {
					List<IListener> list = listeners.get(queued[0]);
					if (list != null) {
						for (IListener listener : list) {
							batches.computeIfAbsent(listener, l -> new ArrayList<>()).add((IEvent) queued[1]);
						}
					}
				}
				queue.clear();
			}
			batches.forEach((listener, events) -> {
				try {
					listener.handleEvents(events);
				} catch (RuntimeException e) {
					LogFactory.getLog(EventSource.class).error(e.getMessage(), e);
				}
			});
		}
	}
}
