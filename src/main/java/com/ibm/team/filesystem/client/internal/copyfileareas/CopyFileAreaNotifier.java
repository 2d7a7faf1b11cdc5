/*
 * Collects copy file area events and hands them to listeners from a background job, so callers
 * never wait on listener code. fireEvents adds events to a shared queue under this object's
 * monitor, notes the time and schedules the job after a delay. run keeps pushing itself back until
 * a full quiet second has passed since the last request, then drains the queue. It gives the whole
 * batch to each global listener, then each event alone to the listeners of that event's store.
 * Listener exceptions are gathered into one status instead of stopping delivery.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 *
 * Fire events in a separate thread
 */
public class CopyFileAreaNotifier extends Job {
	/**
	 * Milliseconds used both as the schedule delay and as the quiet period that run checks.
	 */
	private final static int SCHEDULING_DELAY = 1000;

	/**
	 * Creates the job, using a thread with low priority
	 */
	public CopyFileAreaNotifier() {
		super(Messages.CopyFileAreaNotifier_0);
		// A system job is kept out of the normal progress views, and LONG priority runs it behind
		// shorter jobs.
		setSystem(true);
		setPriority(Job.LONG);
	}

	private final ArrayList<ICopyFileAreaEvent> collectedEvents = new ArrayList<ICopyFileAreaEvent>();
	private final ListenerList globalListeners = new ListenerList();

	/**
	 * Add a global listener
	 * 
	 * @param listener
	 */
	public void addGlobalListener(ICopyFileAreaListener listener) {
		globalListeners.add(listener);
	}

	/**
	 * Remove a global listener
	 * 
	 * @param listener
	 */
	public void removeGlobalListener(ICopyFileAreaListener listener) {
		globalListeners.remove(listener);
	}

	/**
	 * Volatile because callers write it without a lock while the job thread reads it.
	 */
	private volatile long latestRequest;

	/**
	 * Schedules the given events for firing.
	 * 
	 * @param events
	 */
	public void fireEvents(ICopyFileAreaEvent[] events) {
		// An empty array neither queues anything nor schedules the job.
		if (events.length == 0)
			return;
		synchronized (this) {
			collectedEvents.addAll(Arrays.asList(events));
		}
		latestRequest = System.currentTimeMillis();
		schedule(SCHEDULING_DELAY);
	}

	/**
	 * Release all resources
	 */
	public void shutdown() {
		globalListeners.clear();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Debounce: with events at t=0 and t=800, the job wakes near 1000 and sees 200 elapsed, so
		// it reschedules. It wakes near 2000, sees 1200, and delivers both events in one batch.
		if ((System.currentTimeMillis() - latestRequest) < SCHEDULING_DELAY) {
			schedule(SCHEDULING_DELAY);
			return Status.CANCEL_STATUS;
		}

		ICopyFileAreaEvent[] events;
		synchronized (this) {
			// The snapshot and clear happen together under the lock, so events fired during
			// delivery wait for the next run.
			events = collectedEvents.toArray(new ICopyFileAreaEvent[collectedEvents.size()]);
			collectedEvents.clear();
		}
		if (events.length == 0)
			return Status.OK_STATUS;

		MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, Messages.CopyFileAreaNotifier_1, null); //$NON-NLS-1$
		Object[] listeners = globalListeners.getListeners();
		// Listeners are called from last to first.
		for (int idx = listeners.length; idx-- != 0;) {
			ICopyFileAreaListener listener = (ICopyFileAreaListener) listeners[idx];
			try {
				listener.change(events);
			} catch (Exception e) {
				result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CopyFileAreaNotifier_2, e));
			}
		}

		// One reused array carries each event to the per-store listeners.
		ICopyFileAreaEvent[] single = new ICopyFileAreaEvent[1];
		for (int events_idx = 0; events_idx != events.length; ++events_idx) {
			ICopyFileAreaEvent event = events[events_idx];
			// Every queued event must be a CopyFileAreaEvent or the cast fails. An event with no
			// store reaches only the global listeners.
			CopyFileAreaStore cfaStore = ((CopyFileAreaEvent) events[events_idx]).getCFA();
			if (cfaStore == null)
				continue;
			listeners = cfaStore.listeners.getListeners();
			single[0] = event;
			for (int listeners_idx = listeners.length; listeners_idx-- != 0;) {
				ICopyFileAreaListener listener = (ICopyFileAreaListener) listeners[listeners_idx];
				try {
					listener.change(single);
				} catch (Exception e) {
					result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.CopyFileAreaNotifier_2, e));
				}
			}
		}

		// OK is returned unless at least one listener threw.
		return result.isOK() ? Status.OK_STATUS : result;
	}

	/**
	 * Wait until all pending events have been fired.
	 * 
	 * @throws InterruptedException
	 */
	public void waitForAllEventsToFire() throws InterruptedException {
		boolean eventsInQueue = true;
		while (true) {
			// Joining waits for the current run. The queue is then checked again, because a run
			// that only rescheduled itself leaves events queued.
			join();
			synchronized (this) {
				eventsInQueue = !collectedEvents.isEmpty();
			}
			if (!eventsInQueue)
				break;
			Thread.sleep(100);
		}
	}
}
