/*
 * Passes notice of changed contexts to conflict listeners, skipping contexts whose notification is
 * switched off. The listener list and the disabled list are each guarded by their own monitor.
 * notifyOfChanges copies the listeners under the lock and calls them outside it, giving each the
 * same unmodifiable event list. An exception from one listener is logged and the rest still run.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LocalConflictNotifier {

	private static class Event implements ILocalConflictChangeEvent {
		private LocalChangeContext context;

		public Event(LocalChangeContext lcc) {
			this.context = lcc;
		}

		public IContextHandle getContextHandle() {
			return context.getConnection();
		}

		public IComponentHandle getComponentHandle() {
			return context.getComponent();
		}

	}

	List<ILocalConflictListener> listeners = new ArrayList<ILocalConflictListener>();

	/**
	 * A list, so disabling a context twice adds two entries and one enable removes only the first;
	 * the context stays off until it has been enabled as often as it was disabled.
	 */
	List<LocalChangeContext> disabled = new ArrayList<LocalChangeContext>();

	public void addListener(ILocalConflictListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(ILocalConflictListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void notifyOfChanges(Set<LocalChangeContext> changed) {
		if (changed.isEmpty()) {
			return;
		}
		List<ILocalConflictListener> toNotify = new ArrayList<ILocalConflictListener>();
		synchronized (listeners) {
			toNotify.addAll(listeners);
		}
		if (toNotify.isEmpty()) {
			return;
		}

		List<ILocalConflictChangeEvent> events = new ArrayList<ILocalConflictChangeEvent>(changed.size());
		// Each context is checked against the disabled list separately, so a context switched off
		// part-way through is skipped from then on.
		for (LocalChangeContext lcc : changed) {
			synchronized (disabled) {
				if (!disabled.contains(lcc)) {
					events.add(new Event(lcc));
				}
			}
		}
		if (events.isEmpty()) {
			return;
		}
		events = Collections.unmodifiableList(events);
		for (ILocalConflictListener listener : toNotify) {
			try {
				listener.handleLocalConflictChanges(events);
			} catch (Exception e) {
				LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
			}
		}
	}

	public void disableNotification(LocalChangeContext context) {
		synchronized (disabled) {
			disabled.add(context);
		}
	}

	public void enableNotification(LocalChangeContext context) {
		synchronized (disabled) {
			disabled.remove(context);
		}
	}

	public boolean isNotificationEnabledFor(LocalChangeContext context) {
		synchronized (disabled) {
			return !disabled.contains(context);
		}
	}
}
