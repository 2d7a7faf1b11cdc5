/*
 * Gathers local change notices into a generation of per-context change sets and delivers them to
 * listeners from a background system job. Each set is filed under one of three kinds: 1 occurred,
 * 2 canceled, 3 confirmed. Producers call the synchronized changeOccurred, changesCanceled and
 * changesConfirmed methods, which update the generation and push the job's start 200 ms out. run
 * defers itself while requests keep arriving, while a changes-computer job is active, or while the
 * manager has notification off. Otherwise it swaps out whole generations and hands each one,
 * wrapped in an Event, to every listener.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeBatch;
import com.ibm.team.filesystem.client.ILocalChangeEvent;
import com.ibm.team.filesystem.client.ILocalChangeListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class LocalChangeNotifier extends Job {
	/**
	 * Holds three maps, one per kind, each from LocalChangeContext to the set of changes for that
	 * context.
	 */
	public static class ChangeGeneration {

		private Map[] collectedChanges;

		public ChangeGeneration() {
			collectedChanges = new Map[] { new HashMap(), new HashMap(), new HashMap() };
		}

		/**
		 * Returns true only if the change was not already in the set; the set is created on the
		 * first add for a context.
		 */
		boolean addChange(LocalChangeContext context, ILocalChange toAdd, int type) {
			Set existing = (Set) collectedChanges(type).get(context);
			if (existing == null)
				collectedChanges(type).put(context, existing = new HashSet());
			return existing.add(toAdd);
		}

		/**
		 * Kind 1 maps to slot 0 and kind 3 to slot 2; any kind outside 1..3 fails with an index
		 * error.
		 */
		private Map collectedChanges(int type) {
			return collectedChanges[type - 1];
		}

		/**
		 * Yields one Snapshot per context entry, including a context whose set was emptied by
		 * removeChange, which gives a batch with no changes.
		 */
		public ILocalChangeBatch[] getBatches(int type) {
			Map selected = collectedChanges(type);
			if (selected.isEmpty())
				return new ILocalChangeBatch[0];
			ILocalChangeBatch[] result = new ILocalChangeBatch[selected.size()];
			int position = 0;
			for (Iterator entries = selected.entrySet().iterator(); entries.hasNext();) {
				Map.Entry current = (Map.Entry) entries.next();
				LocalChangeContext context = (LocalChangeContext) current.getKey();
				result[position++] = new Snapshot(context, (Set) current.getValue());
			}
			return result;
		}

		/**
		 * The lookup key is built in the order component, connection, root, so the match depends
		 * on LocalChangeContext equality.
		 */
		public ILocalChange[] getChanges(IContextHandle connection, IComponentHandle component, ILocation shareRoot, int type) {
			LocalChangeContext context = new LocalChangeContext(component, connection, shareRoot);
			Set existing = (Set) collectedChanges(type).get(context);
			return existing == null ? new ILocalChange[0] : (ILocalChange[]) existing.toArray(new ILocalChange[existing.size()]);
		}

		/**
		 * Matches on item IDs only and ignores the share root; it answers from the first matching
		 * entry, so an emptied set for that pair returns false even if another root has changes.
		 */
		public boolean hasChanges(IContextHandle connection, IComponentHandle component, int type) {
			Map changes = collectedChanges(type);
			if (changes.isEmpty())
				return false;
			for (Iterator entries = changes.entrySet().iterator(); entries.hasNext();) {
				Map.Entry entry = (Map.Entry) entries.next();
				LocalChangeContext context = (LocalChangeContext) entry.getKey();
				if (context.getConnection().sameItemId(connection) && context.getComponent().sameItemId(component))
					return !((Set) entry.getValue()).isEmpty();
			}
			return false;
		}

		/**
		 * True once any map holds an entry, even if that entry's set has since been emptied.
		 */
		public boolean hasChanges() {
			for (int i = 0; i < collectedChanges.length; i++) {
				if (!collectedChanges[i].isEmpty())
					return true;
			}
			return false;
		}

		public boolean hasChanges(IContextHandle connection, IComponentHandle component, ILocation cfaRoot, int type) {
			LocalChangeContext context = new LocalChangeContext(component, connection, cfaRoot);
			Set existing = (Set) collectedChanges(type).get(context);
			if (existing == null || existing.isEmpty())
				return false;
			return true;
		}

		/**
		 * The set stays in the map after its last change is removed, so a context key is never
		 * dropped.
		 */
		boolean removeChange(LocalChangeContext context, ILocalChange toRemove, int type) {
			Set existing = (Set) collectedChanges(type).get(context);
			if (existing == null)
				return false;
			return existing.remove(toRemove);
		}

	}

	/**
	 * Read-only view of one generation for listeners; every query checks that the kind is 1, 2 or
	 * 3 with Assert.isLegal before it reaches the array index.
	 */
	public static class Event implements ILocalChangeEvent {
		private ChangeGeneration currentChanges;

		private static void checkKind(int kind) {
			Assert.isLegal(kind == 1 || kind == 2 || kind == 3);
		}

		public Event(ChangeGeneration currentChanges) {
			this.currentChanges = currentChanges;
		}

		@Override
		public ILocalChangeBatch[] getBatches(int kind) {
			checkKind(kind);
			return currentChanges.getBatches(kind);
		}

		@Override
		public ILocalChange[] getChanges(IContextHandle connection, IComponentHandle component, ILocation sharePath, int kind) {
			checkKind(kind);
			return currentChanges.getChanges(connection, component, sharePath, kind);
		}

		@Override
		public boolean hasChanges(IContextHandle connection, IComponentHandle component, int kind) {
			checkKind(kind);
			return currentChanges.hasChanges(connection, component, kind);
		}

		@Override
		public boolean hasChanges(IContextHandle connection, IComponentHandle component, ILocation cfaRoot, int kind) {
			checkKind(kind);
			return currentChanges.hasChanges(connection, component, cfaRoot, kind);
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("OCCURRED: " + Arrays.asList(getBatches(1)) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			result.append("CONFIRMED: " + Arrays.asList(getBatches(3)) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			result.append("CANCELED: " + Arrays.asList(getBatches(2)) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return result.toString();
		}

	}

	/**
	 * One context's changes as a batch; getBatchedChanges builds a new array from the set on each
	 * call.
	 */
	static private class Snapshot implements ILocalChangeBatch {
		private Set changes;
		private LocalChangeContext context;

		public Snapshot(LocalChangeContext context, Set changes) {
			this.context = context;
			this.changes = changes;
		}

		public ILocalChange[] getBatchedChanges() {
			return (ILocalChange[]) changes.toArray(new ILocalChange[changes.size()]);
		}

		public IComponentHandle getComponent() {
			return context.getComponent();
		}

		public IContextHandle getConnection() {
			return context.getConnection();
		}

		public String toString() {
			return changes.toString();
		}

	}

	/**
	 * Milliseconds used both as the schedule delay and as the quiet period that run waits for
	 * after the last request.
	 */
	private static final int SCHEDULING_DELAY = 200;

	/**
	 * Per-thread nesting depth of disableChangeNotification; each thread starts at 0, which means
	 * enabled.
	 */
	private static final ThreadLocal changeNotification = new ThreadLocal() {
		protected Object initialValue() {
			return new Integer(0);
		}
	};

	public static void disableChangeNotification() {
		changeNotification.set(new Integer(((Integer) changeNotification.get()).intValue() + 1));
	}

	/**
	 * Throws when this thread has no outstanding disable, so the counter never goes below 0 and
	 * each disable needs exactly one matching enable.
	 */
	public static void enableChangeNotification() {
		int level = ((Integer) changeNotification.get()).intValue();
		if (level == 0) {
			throw new IllegalStateException();
		}
		changeNotification.set(new Integer(level - 1));
	}

	/**
	 * Reads only the calling thread's counter, so changes reported from other threads are still
	 * recorded.
	 */
	public static boolean isChangeNotificationEnabled() {
		if (((Integer) changeNotification.get()).intValue() == 0) {
			return true;
		} else {
			return false;
		}
	}

	private ListenerList listeners;

	/**
	 * The generation being filled; it is guarded by this object's monitor, which every producer
	 * method and collectChanges hold.
	 */
	private ChangeGeneration collectedChanges;

	/**
	 * Read once at class load; when the property is "true", each event is printed to standard out
	 * with a timestamp.
	 */
	private static final boolean DEBUG_EVENTS = System.getProperty("filesystem.debug.localChangeEvents", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

	public LocalChangeNotifier() {
		super(Messages.LocalChangeNotifier_9);
		listeners = new ListenerList();
		collectedChanges = new ChangeGeneration();
		setSystem(true);
		setUser(false);
	}

	public void addListener(ILocalChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * A canceled change that was still pending as occurred and is not wild simply drops out, so
	 * listeners never see it. A change that was not pending, or is wild, is recorded as canceled,
	 * but only while this thread has notification on. The removal is the left operand of the ||
	 * and so runs for every element even when notification is off. For example, a non-wild change
	 * c pending under kind 1 is removed and nothing is added; a wild c is removed from kind 1 and
	 * added to kind 2.
	 */
	public synchronized void changesCanceled(LocalChangeContext context, ILocalChange[] canceled) {
		if (canceled.length == 0)
			return;

		for (int i = 0; i < canceled.length; i++) {
			if (!collectedChanges.removeChange(context, canceled[i], 1) || ((LocalChange) canceled[i]).isWild()) {
				if (!isChangeNotificationEnabled())
					continue;
				collectedChanges.addChange(context, canceled[i], 2);
			}
		}
		if (!isChangeNotificationEnabled())
			return;
		scheduleNotification();
	}

	/**
	 * Same rule as changesCanceled for one change; the removal runs before the wild check.
	 */
	public synchronized void changeCanceled(LocalChangeContext context, ILocalChange canceled) {
		if (collectedChanges.removeChange(context, canceled, 1) && !((LocalChange) canceled).isWild())
			return; // canceling newer changes..
		if (!isChangeNotificationEnabled())
			return; // not enabled.
		collectedChanges.addChange(context, canceled, 2);
		scheduleNotification();
	}

	/**
	 * Confirmed changes leave the occurred set even while notification is off, but they are added
	 * to the confirmed set only when it is on.
	 */
	public synchronized void changesConfirmed(LocalChangeContext context, ILocalChange[] confirmed) {
		if (confirmed.length == 0)
			return;
		for (int i = 0; i < confirmed.length; i++) {
			collectedChanges.removeChange(context, confirmed[i], 1);
			if (!isChangeNotificationEnabled())
				continue;
			collectedChanges.addChange(context, confirmed[i], 3);
		}

		if (!isChangeNotificationEnabled())
			return;
		scheduleNotification();
	}

	/**
	 * When notification is off, nothing is recorded or removed. Taking the change out of the
	 * canceled set first means a change that is canceled and then reoccurs in one generation is
	 * reported only as occurred.
	 */
	public synchronized void changeOccurred(LocalChangeContext context, ILocalChange newChange) {
		if (!isChangeNotificationEnabled())
			return;
		collectedChanges.removeChange(context, newChange, 2);
		collectedChanges.addChange(context, newChange, 1);
		scheduleNotification();
	}

	public synchronized void changesOccurred(LocalChangeContext context, ILocalChange[] pendingChanges) {
		if (!isChangeNotificationEnabled())
			return;
		if (pendingChanges.length == 0)
			return;

		for (int i = 0; i < pendingChanges.length; i++) {
			collectedChanges.removeChange(context, pendingChanges[i], 2);
			collectedChanges.addChange(context, pendingChanges[i], 1);
		}
		scheduleNotification();
	}

	/**
	 * Replaces the generation under the lock, so producers fill a fresh one while listeners read
	 * the old one outside the lock. Returns null when nothing was recorded, which ends the loop in
	 * run.
	 */
	private synchronized ChangeGeneration collectChanges() {
		if (!collectedChanges.hasChanges())
			return null;
		ChangeGeneration result = collectedChanges;
		collectedChanges = new ChangeGeneration();
		return result;
	}

	/**
	 * Runs without the lock, and all listeners share one Event. A cancel throws before the next
	 * listener is called; the generation has already been swapped out, so its changes are not sent
	 * again. SafeRunner logs a listener's exception and the loop goes on to the next listener.
	 */
	private void notify(IProgressMonitor monitor, final ChangeGeneration currentChanges, Object[] currentListeners) {
		try {
			monitor.beginTask(Messages.LocalChangeNotifier_10, currentListeners.length);
			final ILocalChangeEvent event = new Event(currentChanges);
			if (DEBUG_EVENTS) {
				System.out.println(new Date() + "\n" + event); //$NON-NLS-1$
			}
			for (int i = 0; i < currentListeners.length; i++) {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				final ILocalChangeListener next = (ILocalChangeListener) currentListeners[i];
				SafeRunner.run(new ISafeRunnable() {

					public void handleException(Throwable exception) {
						LoggingHelper.error("com.ibm.team.filesystem.client", Messages.LocalChangeNotifier_12, exception); //$NON-NLS-1$
					}

					public void run() throws Exception {
						next.changeOccurred(event);
					}
				});
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	public void removeListener(ILocalChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each of the three deferrals reschedules with the same delay and leaves the collected changes
	 * in place for a later run. For example, if the last request came at t=1000 and the job starts
	 * at t=1150, elapsed is 150 < 200, so the job retries after another 200 ms.
	 */
	protected IStatus run(final IProgressMonitor monitor) {
		// check to see how much time has elapsed since the last request.
		// Restart the job if necessary
		long elapsed = System.currentTimeMillis() - latestRequest;
		if (elapsed < SCHEDULING_DELAY) {
			schedule(SCHEDULING_DELAY);
			return Status.CANCEL_STATUS;
		}

		// if the changes computer job is running or waiting to run then
		// we're better off just waiting until it completes
		Job[] found = Job.getJobManager().find(LocalChangeTracker.CHANGES_COMPUTER_JOB_FAMILY);
		for (int i = 0; i < found.length; i++) {
			int state = found[i].getState();
			if (state == Job.RUNNING || state == Job.WAITING || state == Job.SLEEPING) {
				schedule(SCHEDULING_DELAY);
				return Status.CANCEL_STATUS;
			}
		}

		// This is a manager-wide switch, separate from the per-thread counter checked by the
		// producers.
		if (!LocalChangeManager.getInstance().isNotificationEnabled()) {
			schedule(SCHEDULING_DELAY);
			return Status.CANCEL_STATUS;
		}

		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ChangeGeneration currentChanges;
		// The loop drains generations that filled up while listeners ran. setWorkRemaining(2)
		// followed by newChild(1) gives each pass half of the remaining progress, so the monitor
		// never runs out however many passes occur.
		while ((currentChanges = collectChanges()) != null) {
			progress.setWorkRemaining(2);
			notify(progress.newChild(1), currentChanges, listeners.getListeners());
		}
		progress.done();
		return Status.OK_STATUS;
	}

	/**
	 * Stores the time before scheduling so run can measure how long the stream of requests has
	 * been quiet.
	 */
	void scheduleNotification() {
		latestRequest = System.currentTimeMillis();
		schedule(SCHEDULING_DELAY);
	}

	/**
	 * Makes the job a member of both the copy file area manager's family and the local change
	 * manager's family, so job-manager queries by either object include it.
	 */
	public boolean belongsTo(Object family) {
		if (family == ICopyFileAreaManager.instance)
			return true;
		if (family == LocalChangeManager.getInstance())
			return true;
		return super.belongsTo(family);
	}

	/**
	 * Volatile because producer threads write it and the job thread reads it without the lock.
	 */
	private volatile long latestRequest;

}
