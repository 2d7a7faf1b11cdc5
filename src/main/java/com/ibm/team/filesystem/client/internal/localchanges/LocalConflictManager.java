/*
 * Keeps one conflict tracker per combination of component, connection and copy file area root, and
 * keeps the tracked conflicts in line with local changes and copy file area events. Listener
 * callbacks and public calls only wrap work in UpdateRequest objects and queue them on one
 * background job, which handles them one at a time. While it runs, the job collects the contexts
 * it touched in a set, writes their conflicts into the copy file area metadata under an update
 * lock, and then passes that set to the notifier. The synchronizeConflicts and begin/end update
 * methods create trackers and then wait for that job family to go idle, which makes the results
 * visible to their callers.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeBatch;
import com.ibm.team.filesystem.client.ILocalChangeEvent;
import com.ibm.team.filesystem.client.ILocalChangeListener;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.ILocalConflictMetadata;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Trace;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class LocalConflictManager implements ILocalChangeListener, ICopyFileAreaListener {
	
	/**
	 * System property that controls tracing. traceLocalChangeInfo reads it once, and also
	 * synchronizes on this string.
	 */
	private static final String LOCAL_CONFLICT_TRACING = "jazz.scm.localconflict.trace";
	
	/**
	 * Created lazily by getInstance. Its constructor registers the instance as a listener.
	 */
	private static LocalConflictManager instance;
	

	/**
	 * Tracker registry, keyed by context. Every read and write synchronizes on this map, because
	 * listener threads, API callers and the update job all use it.
	 */
	private Map<LocalChangeContext, LocalConflictTracker> trackers;
	/**
	 * Keeps listeners and the contexts whose notification is disabled. The job asks it whether a
	 * context should get incremental updates, and hands it the set of changed contexts.
	 */
	private LocalConflictNotifier notifier;
	/**
	 * The single job that handles every queued UpdateRequest, so tracker state changes on one
	 * thread at a time apart from the direct initialization paths.
	 */
	private UpdateLocalConflictsJob updateJob;
	
	/**
	 * Family name for the update job. belongsTo matches it, and waitForLocalConflictJobs waits on
	 * it.
	 */
	public static final String UPDATE_LOCAL_CONFLICTS_FAMILY = UpdateLocalConflictsJob.class.getName();
	
	/**
	 * One queued unit of work. The constructor that is used decides which fields are set, and the
	 * rest stay null, so doUpdate reads only the fields that match the request's type.
	 */
	class UpdateRequest {
		private ILocation copyFileAreaRoot;
		private int type;
		private IRelativeLocation path;
		private ILocalChangeEvent event;
		private LocalChangeContext context;
		
		/**
		 * Used for copy file area events that carry no path.
		 */
		public UpdateRequest(ILocation copyFileAreaRoot, int type) {
			this(copyFileAreaRoot, type, null);
		}
		
		/**
		 * The path is only read for SHARE_REMOVED requests.
		 */
		public UpdateRequest(ILocation copyFileAreaRoot, int type,
				IRelativeLocation path) {
			super();
			this.copyFileAreaRoot = copyFileAreaRoot;
			this.type = type;
			this.path = path;
		}

		/**
		 * Carries a whole local change event, which is split into contexts when the request is
		 * handled.
		 */
		public UpdateRequest(ILocalChangeEvent event, int type) {
			super();
			this.event = event;
			this.type = type;
		}

		/**
		 * Used for NOTIFY_CHANGED and INITIALIZE_TRACKER, which only need a context.
		 */
		public UpdateRequest(LocalChangeContext context, int type) {
			super();
			this.context = context;
			this.type = type;
		}
		
	}
	
	/**
	 * Handles queued requests in FIFO order. Its shouldSchedule/shouldRun overrides keep it from
	 * running while the queue is empty.
	 */
	class UpdateLocalConflictsJob extends Job {
		
		/**
		 * FIFO queue of pending requests, shared between the threads that queue work and the job
		 * thread, and guarded by synchronizing on the list itself.
		 */
		private List<UpdateRequest> updates = new LinkedList<UpdateRequest>();
		
		/**
		 * Contexts whose conflicts changed during the current run. updateMetadata persists them
		 * and fireChangedEvent announces them, and it is emptied after each run. Only the job
		 * thread touches it.
		 */
		private Set<LocalChangeContext> changed = new HashSet<LocalChangeContext>();
		/**
		 * Contexts whose component looked unloaded. updateMetadata checks them again after
		 * persisting an empty conflict set, and drops the tracker if the context is still not
		 * loaded.
		 */
		private Set<LocalChangeContext> checkLoaded = new HashSet<LocalChangeContext>();
		
		public UpdateLocalConflictsJob() {
			super(Messages.LocalConflictManager_0);
		}

		/**
		 * Lets Job.getJobManager().find and join locate this job through
		 * UPDATE_LOCAL_CONFLICTS_FAMILY.
		 */
		public boolean belongsTo(Object family) {
			return UPDATE_LOCAL_CONFLICTS_FAMILY.equals(family);
		}
		
		/**
		 * Drains the queue, persists the changed contexts and notifies listeners, in that order.
		 * The notification is in the finally block, so listeners still hear about contexts changed
		 * before a FileSystemException. The schedule() call at the end picks up requests queued
		 * during the run; shouldSchedule turns it into a no-op when the queue is empty.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0; 
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			try {
				doUpdate(monitor);
				updateMetadata(monitor);
			} catch (FileSystemException e) {
				return FileSystemStatusUtil.getStatusFor(e);
			} finally {
				fireChangedEvent(monitor);
				if (Trace.LOG_ELAPSED_TIME) {
					Trace.endTrace(start, getClass().getName() + ":" + getName());				 //$NON-NLS-1$
				}
			}
			schedule();
			return Status.OK_STATUS;

		}
		
		/**
		 * The set is cleared in a finally block, so a listener failure cannot carry stale contexts
		 * into the next run.
		 */
		private void fireChangedEvent(IProgressMonitor monitor) {
			try {
				notifier.notifyOfChanges(changed);
			}
			finally {
				changed.clear();
			}
		}

		/**
		 * For each changed context whose copy file area still exists, this takes the update lock
		 * and replaces the stored conflicts with the tracker's current ones. If the tracker is
		 * gone, it stores an empty set, which erases the stored conflicts for a tracker that
		 * removeTracker dropped. If the lock cannot be taken, the context is skipped and its
		 * metadata is left alone for this run.
		 */
		private void updateMetadata(IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, changed.size()*2);
			for (LocalChangeContext context : changed) {
				CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
				if (cfa == null) {
					continue;
				}
				AbstractLock lock = CFALockUtil.lockExistingForUpdate(
						context.getRoot(), context.getConnection(), context.getComponent(), progress.newChild(1));
				if (lock != null) {
					try {
						ILocalConflictMetadata metadata = cfa.internalGetMetadata().getLocalConflictMetadata();
						LocalConflictTracker tracker = internalGetTracker(context);
						Collection<LocalConflictRecord> conflicts;
						if (tracker == null) {
							conflicts = Collections.emptySet();
						} else {
							conflicts = tracker.getConflicts();
						}
						metadata.setLocalConflicts(context.getConnection(), context.getComponent(), conflicts, monitor);
						// A tracker that was cleared because its component looked unloaded is
						// removed only once its empty state has been written, and only if the
						// context is still not loaded, so a component that was reloaded in the
						// meantime keeps its tracker.
						if (tracker != null && conflicts.isEmpty() && checkLoaded.contains(context)) {
							checkLoaded.remove(context);
							if (!context.isLoaded(progress.newChild(10))) {
								LocalConflictManager.this.remove(context);
							}
						}
					} finally {
						CFALockUtil.endBatching(lock, progress.newChild(1));
					}
				}
			}
		}

		/**
		 * Job.schedule consults this, so both queue() and the reschedule at the end of run do
		 * nothing while no request is pending.
		 */
		public boolean shouldSchedule() {
			synchronized (updates) {
				return !updates.isEmpty();
			}
		}

		public boolean shouldRun() {
			return shouldSchedule();
		}
		
		/**
		 * The lock is held only to take the head of the queue. The request is then handled outside
		 * the lock, so other threads can keep queueing during slow work. Requests queued during
		 * this loop are handled in the same run.
		 */
		private void doUpdate(IProgressMonitor monitor) throws FileSystemException {
			while (true) {
				UpdateRequest update;
				synchronized (updates) {
					if (updates.isEmpty()) {
						return;
					}
					update = updates.remove(0);
				}
				doUpdate(update, monitor);
			}
		}

		/**
		 * Dispatches on the request type. Each branch adds the contexts whose tracker state
		 * changed to the changed set. A CFA_REGISTERED request does no work here.
		 */
		private void doUpdate(UpdateRequest update, IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0; 
			if (update.type == INITIALIZE_TRACKER) {
				initializeTrackers(progress);
			} else if (update.type == CFA_DEREGISTERED) {
				// CFA was deregistered
				removeTracker(update.copyFileAreaRoot);
			} else if (update.type == CFA_REGISTERED) {
				// nothing to do
			} else if (update.type == COMPONENT_UNLOADED) {
				updateAfterComponentUnload(update.copyFileAreaRoot, progress);
			} else if (update.type == SHARE_REMOVED) {
				updateAfterRemoval(update.copyFileAreaRoot, update.path, progress);
			} else if (update.type == LOCAL_CHANGE_EVENT) {
				// For a local change event, trackers are found or created for every context the
				// event touches. Any tracker that still needs loading triggers a full
				// initialization pass first. Then only contexts whose notification is enabled get
				// the incremental removal update, so a context inside
				// beginUpdateOperation/endUpdateOperation is skipped. Progress is split 20/30/50
				// across these three steps.
				Map<LocalChangeContext, LocalConflictTracker> toUpdate = new HashMap<LocalChangeContext, LocalConflictTracker>();
				ILocalChangeEvent event = update.event;
				Collection<LocalChangeContext> contextsWithChanges = getChangedContexts(event);
				boolean initialize= false;
				SubMonitor subProgress = SubMonitor.convert(progress.newChild(20), contextsWithChanges.size());
				for (LocalChangeContext localChangeContext : contextsWithChanges) {
					LocalConflictTracker tracker = getTracker(localChangeContext, subProgress.newChild(1));
					if (tracker != null) {
						initialize |= tracker.needInitialization();
						if (notifier.isNotificationEnabledFor(localChangeContext)) {
							toUpdate.put(localChangeContext, tracker);
						}
					}
				}
				// Trackers created by getTracker just above also queued an INITIALIZE_TRACKER
				// request. Initializing them here first lets the incremental step below see
				// records loaded from the metadata.
				if (initialize) {
					// compute global state
					initializeTrackers(progress.newChild(30));
				} 
				subProgress = SubMonitor.convert(progress.newChild(50), toUpdate.size());
				for (Map.Entry<LocalChangeContext, LocalConflictTracker> entry : toUpdate.entrySet()) {
					// update incremental state from event
					if (updateForLocalChangeRemoval(entry.getKey(), entry.getValue(), event, subProgress.newChild(1))) {
						changed.add(entry.getKey());
					}
				}
			} else if (update.type == NOTIFY_CHANGED) {
				// Only marks the context as changed, so this run persists and announces its
				// current conflicts.
				changed.add(update.context);
			}
			if (Trace.LOG_ELAPSED_TIME) {
				Trace.endTrace(start, getClass().getName() + ":" + getName());				 //$NON-NLS-1$
			}
			progress.done();
		}

		/**
		 * Gathers every distinct context named by changes in the batches returned for kinds 2, 1
		 * and 3. The set removes duplicates, so three changes in one context produce one entry.
		 */
		private Collection<LocalChangeContext> getChangedContexts(ILocalChangeEvent event) {
			Set<LocalChangeContext> result = new HashSet<LocalChangeContext>();
			for (ILocalChangeBatch batch : event.getBatches(2)) {
				for (ILocalChange change : batch.getBatchedChanges()) {
					result.add(new LocalChangeContext(batch.getComponent(), batch.getConnection(), change.getSandboxRoot()));
				}
			}
			for (ILocalChangeBatch batch : event.getBatches(1)) {
				for (ILocalChange change : batch.getBatchedChanges()) {
					result.add(new LocalChangeContext(batch.getComponent(), batch.getConnection(), change.getSandboxRoot()));
				}
			}
			for (ILocalChangeBatch batch : event.getBatches(3)) {
				for (ILocalChange change : batch.getBatchedChanges()) {
					result.add(new LocalChangeContext(batch.getComponent(), batch.getConnection(), change.getSandboxRoot()));
				}
			}
			return result;
		}
		

		/**
		 * Drops every tracker whose context has this root and marks those contexts changed.
		 * updateMetadata then finds no tracker and writes an empty conflict set if the copy file
		 * area can still be found.
		 */
		private void removeTracker(ILocation copyFileAreaRoot) {
			synchronized (trackers) {
				for (Iterator<LocalChangeContext> it = trackers.keySet().iterator(); it.hasNext();) {
					LocalChangeContext key = it.next();
					if (key.getRoot().equals(copyFileAreaRoot)) {
						it.remove();
						changed.add(key);
					}
				}
			}
		}

		/**
		 * Takes a snapshot of the trackers that need loading while holding the map lock, then
		 * loads each one without that lock while holding the copy file area update lock.
		 * needInitialization is checked again before and after locking, because another thread,
		 * such as beginUpdateOperation, may already have loaded the tracker. Each tracker is given
		 * three progress units, one each for locking, loading and unlocking.
		 */
		private void initializeTrackers(IProgressMonitor monitor) throws FileSystemException {
			List<LocalConflictTracker> toInit = new ArrayList<LocalConflictTracker>();
			synchronized (trackers) {
				for (Iterator<Map.Entry<LocalChangeContext, LocalConflictTracker>> it = trackers.entrySet().iterator(); it.hasNext();) {
					Map.Entry<LocalChangeContext, LocalConflictTracker> entry = it.next();
					LocalConflictTracker tracker = entry.getValue();
					if (tracker.needInitialization()) {
						toInit.add(tracker);
					}
				}
			}
			if (toInit.isEmpty()) {
				return;
			}
			SubMonitor progress = SubMonitor.convert(monitor, toInit.size()*3);
			for (LocalConflictTracker tracker : toInit) {
				if (!tracker.needInitialization()) {
					continue;
				}
				LocalChangeContext context = tracker.getContext();
				AbstractLock lock = CFALockUtil.lockExistingForUpdate(
						context.getRoot(), context.getConnection(), context.getComponent(), progress.newChild(1));
				// Without the lock the metadata cannot be read. The tracker is still marked
				// initialized, so it is not retried on every event and stays without loaded
				// records.
				if (lock == null) {
					// could not lock the copy file area
					tracker.setInitialized();
				} else {
					try {
						if (tracker.needInitialization()) {
							if (internalInitializeTracker(tracker, context, progress.newChild(1))) {
								changed.add(context);
							}
						}
					} finally {
						CFALockUtil.endBatching(lock, progress.newChild(1));
					}
				}
			}
		}

		/**
		 * Removes conflict records made obsolete by changes in the batches the code labels
		 * confirmed (kind 3) and cancelled (kind 2). A change counts only if it belongs to this
		 * connection, component and root and targets an item that already has a record. Changes
		 * are keyed by item id, so a cancelled change overwrites a confirmed one for the same
		 * item. Example: changes on items A and B both have records, and a pending change of a
		 * type other than 4 still exists for A. Then only B's record is removed and the method
		 * returns true.
		 */
		private boolean updateForLocalChangeRemoval(LocalChangeContext localChangeContext,
				LocalConflictTracker localConflictTracker, ILocalChangeEvent event, IProgressMonitor monitor) {
			
			ILocalChangeBatch[] confirmed = event.getBatches(3);
			Map<UUID, ILocalChange> changesWeCareAbout = new HashMap<UUID, ILocalChange>();
			for (ILocalChangeBatch lcb : confirmed) {
				if (lcb.getConnection().sameItemId(localChangeContext.getConnection()) &&
						lcb.getComponent().sameItemId(localChangeContext.getComponent())) {
					for (ILocalChange change : lcb.getBatchedChanges()) {
						if (change.getSandboxRoot().equals(localChangeContext.getRoot())
								&& change.getTarget() != null
								&& localConflictTracker.findExisting(change.getTarget()) != null) {
							changesWeCareAbout.put(change.getTarget().getItemId(), change);
						}
					}
				}
			}
			ILocalChangeBatch[] cancelled = event.getBatches(2);
			for (ILocalChangeBatch lcb : cancelled) {
				if (lcb.getConnection().sameItemId(localChangeContext.getConnection()) &&
						lcb.getComponent().sameItemId(localChangeContext.getComponent())) {
					for (ILocalChange change : lcb.getBatchedChanges()) {
						if (change.getSandboxRoot().equals(localChangeContext.getRoot())
								&& change.getTarget() != null
								&& localConflictTracker.findExisting(change.getTarget()) != null) {
							changesWeCareAbout.put(change.getTarget().getItemId(), change);
						}
					}
				}
			}
			// If no change touched a recorded item, this returns before the costly sync of pending
			// changes.
			if (changesWeCareAbout.isEmpty()) {
				return false;
			}
			ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(localChangeContext.getRoot(), false);
			ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
			// Syncs pending changes before reading them, so the check below sees the current local
			// state of the sandbox.
			lcm.syncPendingChanges(localChangeContext.getConnection(), localChangeContext.getComponent(), sandbox, monitor);
			ILocalChange[] pendingChanges = lcm.getPendingChanges(localChangeContext.getConnection(), localChangeContext.getComponent(), sandbox);
			for (ILocalChange localChange : pendingChanges) {
				if (localChange.getTarget() != null && changesWeCareAbout.containsKey(localChange.getTarget().getItemId())) {
					if (!localChange.isType(4)) {
						// there is a local change for the target of the cancelled change, so we'll do
						// nothing
						changesWeCareAbout.remove(localChange.getTarget().getItemId());
					}
				}
				
			}
			if (changesWeCareAbout.isEmpty()) {
				return false;
			}
			for (ILocalChange change : changesWeCareAbout.values()) {
				localConflictTracker.remove(change.getTarget());
			}
			return true;
		}

		/**
		 * When the component of one of these trackers is no longer loaded, its records are
		 * cleared, and the context is marked both changed and checkLoaded. The empty state is then
		 * persisted, and the tracker is removed if the context is still not loaded.
		 */
		private void updateAfterComponentUnload(ILocation copyFileAreaRoot, IProgressMonitor monitor) throws FileSystemException {
			List<LocalConflictTracker> trackers = getTrackers(copyFileAreaRoot);
			if (trackers.isEmpty()) {
				return;
			}
			SubMonitor progress = SubMonitor.convert(monitor, trackers.size());
			// a component was unloaded. Need to check if any trackers have unloaded components
			for (LocalConflictTracker localConflictTracker : trackers) {
				LocalChangeContext localChangeContext = localConflictTracker.getContext();
				if (!localChangeContext.isLoaded(progress.newChild(1))) {
					localConflictTracker.clear();
					changed.add(localConflictTracker.getContext());
					checkLoaded.add(localConflictTracker.getContext());
				}
			}
		}
		
		/**
		 * Does nothing if no tracker uses this root, or if a share exists at exactly this path.
		 * Otherwise, loaded contexts let their tracker drop records for the removed share.
		 * Unloaded contexts are cleared and queued for the unload check, as in
		 * updateAfterComponentUnload. The remaining work is reset to two units per tracker after
		 * the share lookup.
		 */
		private void updateAfterRemoval(ILocation copyFileAreaRoot, IRelativeLocation path, IProgressMonitor monitor) throws FileSystemException {
			SubMonitor progress = SubMonitor.convert(monitor, 100);
			List<LocalConflictTracker> trackers = getTrackers(copyFileAreaRoot);
			if (trackers.isEmpty()) {
				return;
			}
			ISandbox sandbox = getSandbox(copyFileAreaRoot);
			if (shareExist(sandbox, path, progress.newChild(10))) {
				// the share still exists
				return;
			}
			progress.setWorkRemaining(trackers.size() * 2);
			for (LocalConflictTracker localConflictTracker : trackers) {
				LocalChangeContext localChangeContext = localConflictTracker.getContext();
				if (localChangeContext.isLoaded(progress.newChild(1))) {
					if (localConflictTracker.updateAfterShareRemoval(path, progress.newChild(1))) {
						changed.add(localConflictTracker.getContext());
					}
				} else {
					localConflictTracker.clear();
					changed.add(localConflictTracker.getContext());
					checkLoaded.add(localConflictTracker.getContext());
				}
			}
		}

		/**
		 * A share is found only when getShare returns one whose own path equals the given path, so
		 * a share returned for a different path counts as missing.
		 */
		private boolean shareExist(ISandbox sandbox, IRelativeLocation path, SubMonitor monitor) throws FileSystemException {
			IShare share = SharingManager.getInstance().getShare(sandbox.getRoot(), path, monitor);
			//Return true if the share exists and the path is precisely the input path, or false otherwise.
			if (share != null && share.getPath().equals(path)) {
				return true;
			}
			return false;
		}

		private ISandbox getSandbox(ILocation copyFileAreaRoot) {
			return SharingManager.getInstance().getSandbox(copyFileAreaRoot, false);
		}

		public void queueUpdate(ILocation copyFileAreaRoot, int type) {
			queue(new UpdateRequest(copyFileAreaRoot, type));
		}

		/**
		 * The request is added under the queue lock before schedule() is called, so shouldSchedule
		 * sees it. When the job is already running, its loop or its closing reschedule handles the
		 * request.
		 */
		private void queue(UpdateRequest updateRequest) {
			synchronized (updates) {
				updates.add(updateRequest);
			}
			schedule();
		}

		/**
		 * Queues a SHARE_REMOVED request with the root and path.
		 */
		public void queueShareRemoval(ILocation copyFileAreaRoot,
				IRelativeLocation path, IVersionableHandle versionable) {
			queue(new UpdateRequest(copyFileAreaRoot, SHARE_REMOVED, path));
		}

		public void queueLocalChangeEvent(ILocalChangeEvent event) {
			queue(new UpdateRequest(event, LOCAL_CHANGE_EVENT));
		}

		public void queueChangeNotification(LocalChangeContext context) {
			queue(new UpdateRequest(context, NOTIFY_CHANGED));
		}

		/**
		 * Queued by getTracker for each new tracker. The job then runs initializeTrackers, which
		 * loads every tracker that still needs it, and not only the one for this context.
		 */
		public void initializeTracker(LocalChangeContext context) {
			queue(new UpdateRequest(context, INITIALIZE_TRACKER));
		}

	}

	/**
	 * Request type codes stored in UpdateRequest.type and compared in doUpdate. change() maps copy
	 * file area event reasons onto the first four.
	 */
	private static int CFA_REGISTERED = 1;
	private static int CFA_DEREGISTERED = 2;
	private static int COMPONENT_UNLOADED = 3;
	private static int SHARE_REMOVED= 4;
	private static int LOCAL_CHANGE_EVENT= 5;
	private static int NOTIFY_CHANGED = 6;
	private static int INITIALIZE_TRACKER= 7;
	
	/**
	 * Lazy singleton, synchronized so only one instance is built. Building it registers it with
	 * the sharing manager, so the first call starts event tracking.
	 */
	public static synchronized LocalConflictManager getInstance() {
		if (instance == null) {
			instance = new LocalConflictManager();
		}
		return instance;
	}

	/**
	 * Returns a new list of the trackers whose root matches, built while holding the map lock, so
	 * callers can iterate it without holding the lock.
	 */
	public List<LocalConflictTracker> getTrackers(ILocation copyFileAreaRoot) {
		synchronized (trackers) {
			List<LocalConflictTracker> result = new ArrayList<LocalConflictTracker>();
			for (Map.Entry<LocalChangeContext, LocalConflictTracker> entry : trackers.entrySet()) {
				LocalChangeContext key = entry.getKey();
				if (key.getRoot().equals(copyFileAreaRoot)) {
					result.add(entry.getValue());
				}
			}
			return result;
		}
	}
	
	/**
	 * Listeners are registered last, after the map, the notifier and the job exist, because a
	 * callback may queue work as soon as registration happens.
	 */
	private LocalConflictManager() {
		trackers = new HashMap<LocalChangeContext, LocalConflictTracker>();
		notifier = new LocalConflictNotifier();
		updateJob = new UpdateLocalConflictsJob();
		FileSystemCore.getSharingManager().getLocalChangeManager().addLocalChangeListener(this);
		FileSystemCore.getSharingManager().addListener(this);
	}
	
	/**
	 * Waits, up to the ten-second limit in waitForLocalConflictJobs, for queued work to finish
	 * before detaching from both event sources.
	 */
	public void dispose() {
		waitForLocalConflictJobs(null);
		FileSystemCore.getSharingManager().getLocalChangeManager().removeLocalChangeListener(this);
		FileSystemCore.getSharingManager().removeListener(this);
	}
	
	/**
	 * Notification of important local changes to tracked (loaded) copy file areas
	 * Events are processed serially in one job
	 */
	public void change(ICopyFileAreaEvent[] events) {
		// Only reasons 8, 10, 9 and 2 are queued, as COMPONENT_UNLOADED, CFA_DEREGISTERED,
		// CFA_REGISTERED and a share removal. Other reasons are ignored.
		for (ICopyFileAreaEvent event : events) {
			if (event.getReason() == 8) {
				updateJob.queueUpdate(event.getCopyFileAreaRoot(), COMPONENT_UNLOADED);
			} else if (event.getReason() == 10) {
				updateJob.queueUpdate(event.getCopyFileAreaRoot(), CFA_DEREGISTERED);
			} else if (event.getReason() == 9) {
				updateJob.queueUpdate(event.getCopyFileAreaRoot(), CFA_REGISTERED);
			} else if (event.getReason() == 2) {
				updateJob.queueShareRemoval(event.getCopyFileAreaRoot(), event.getPath(), event.getVersionable());
			}
		}
	}

	/**
	 * Only queues the event, so the thread that reports local changes is not held up by conflict
	 * work.
	 */
	public void changeOccurred(ILocalChangeEvent event) {
		traceLocalChangeInfo("Change occurred" + event); //$NON-NLS-1$
		updateJob.queueLocalChangeEvent(event);
	}
	
	public LocalConflictTracker getTracker(IContextHandle connection, IComponentHandle component,
			ILocation sandboxPath, IProgressMonitor monitor) {
		LocalChangeContext context = new LocalChangeContext(component, connection, sandboxPath);
		return getTracker(context, monitor);
	}
	
	/**
	 * Checks the map under the lock first. The load check runs outside the lock, then the map is
	 * checked again under the lock, so two threads racing for the same context create only one
	 * tracker. A new tracker is empty and queues an INITIALIZE_TRACKER request. Null comes back
	 * when the copy file area does not exist or the context is not loaded.
	 */
	private LocalConflictTracker getTracker(LocalChangeContext context, IProgressMonitor monitor) {
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
		synchronized (trackers) {
			LocalConflictTracker tracker = trackers.get(context);
			if (tracker != null) {
				return tracker;
			}
		}
		if (cfa == null || !context.isLoaded(monitor)) {
			return null;
		}
		synchronized (trackers) {
			LocalConflictTracker tracker = trackers.get(context);
			if (tracker == null) {
				traceLocalChangeInfo("Adding tracker for " + context.toString()); //$NON-NLS-1$
				trackers.put(context, tracker = new LocalConflictTracker(context));
				updateJob.initializeTracker(context);
			}
			return tracker;
		}
	}
	
	/**
	 * Looks up the map only. It never creates a tracker or queues initialization, so null means no
	 * tracker is registered now.
	 */
	public LocalConflictTracker getExistingTracker(IContextHandle connection, IComponentHandle component,
			ILocation cfaRoot) {
		synchronized (trackers) {
			LocalChangeContext context = new LocalChangeContext(component, connection, cfaRoot);
			LocalConflictTracker tracker = trackers.get(context);
			return tracker;
		}
	}

	/**
	 * Package-private so the update job can drop a tracker once its context is found unloaded.
	 */
	void remove(LocalChangeContext context) {
		synchronized (trackers) {
			trackers.remove(context);
		}
		traceLocalChangeInfo("Removing local conflict tracker for " + context.toString());
	}

	/**
	 * Holds the map lock across the existence check and getTracker. Java locks are reentrant, so
	 * the nested synchronized blocks in getTracker proceed on the same thread. A tracker is
	 * created only when a copy file area exists for the root.
	 */
	private LocalConflictTracker findTracker(LocalChangeContext ctx, IProgressMonitor monitor) {
		synchronized (trackers) {
			LocalConflictTracker tracker = trackers.get(ctx);
			if (tracker != null) {
				return tracker;
			}
			if (!ICopyFileAreaManager.instance.copyFileAreaExists(ctx.getRoot(), 0)) {
				return null;
			}
			return getTracker(ctx.getConnection(), ctx.getComponent(), ctx.getRoot(), monitor);
		}
	}
	
	/**
	 * Map lookup without creation, used by updateMetadata so that persisting never brings back a
	 * tracker that was removed.
	 */
	private LocalConflictTracker internalGetTracker(LocalChangeContext ctx) {
		synchronized (trackers) {
			return trackers.get(ctx);
		}
	}
	
	/**
	 * Return the local conflict tracker for the designated context.
	 * This method will query for the tracker if it is not already loaded.
	 * 
	 * @param connection
	 * @param component
	 * @param cfaRoot
	 * @param monitor
	 * @return the local conflict tracker for the designated context
	 */
	public LocalConflictTracker findTracker(IContextHandle connection, IComponentHandle component,
			ILocation cfaRoot, IProgressMonitor monitor) {
		// Wraps the handles in a context. Note the argument order: component comes before
		// connection.
		return findTracker(new LocalChangeContext(component, connection, cfaRoot), monitor);
	}
	
	/**
	 * Return true if the local change conflicts with one of the remote changes.
	 * The local change conflicts if it has the same versionable handle as one of the remote changes
	 * @param localChange
	 * @return true if the local change conflicts
	 */
	public boolean hasConflict(ILocalChange localChange) {
		// Only consults an existing tracker. A change whose tracker is not yet created, or not yet
		// initialized, reports no conflict.
		if (localChange.getTarget() != null) {
			LocalConflictTracker t = this.getExistingTracker(localChange.getConnection(), localChange.getComponent(), localChange.getSandboxRoot());
			if (t != null) {
				if (t.findExisting(localChange.getTarget()) != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Listeners are informed through the notifier when the job ends a run with changed contexts.
	 */
	public void addLocalConflictListener(ILocalConflictListener listener) {
		notifier.addListener(listener);
	}

	public void removeLocalConflictListener(ILocalConflictListener localConflictListener) {
		notifier.removeListener(localConflictListener);		
	}

	/**
	 * Disables notification for the context first, so the job skips incremental updates for it
	 * during the operation. Notification stays disabled until endUpdateOperation, even when no
	 * tracker is found and the method returns early. If the copy file area is already locked for
	 * update, the tracker is loaded here on the calling thread; otherwise the call waits for the
	 * update job.
	 */
	public void beginUpdateOperation(IContextHandle connection, IComponentHandle component, ILocation root, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		long start = Trace.LOG_ELAPSED_TIME ? Trace.startTrace() : 0; 
		LocalChangeContext context = new LocalChangeContext(component, connection, root);
		notifier.disableNotification(context);
		LocalConflictTracker tracker = getTracker(connection, component, root, progress.newChild(1));
		if (tracker == null) {
			return;
		}
		if (CFALockUtil.isLockedForUpdate(root, component, connection)) {
			if (tracker.needInitialization()) {
				internalInitializeTracker(tracker, context, progress.newChild(99));
			}
		} else {
			waitForLocalConflictJobs(progress.newChild(99));
		}
		if (Trace.LOG_ELAPSED_TIME) {
			Trace.endTrace(start, getClass().getSimpleName() + ":beginUpdateOperation()"); //$NON-NLS-1$
		}
		progress.done();
	}

	/**
	 * Re-enables notification and queues NOTIFY_CHANGED, so the job persists the context and
	 * reports it once after the operation.
	 */
	public void endUpdateOperation(IContextHandle connection, IComponentHandle component, ILocation root) {
		LocalChangeContext context = new LocalChangeContext(component, connection, root);
		notifier.enableNotification(context);
		updateJob.queueChangeNotification(context);
	}
	
	/**
	 * Put a request to update the conflicts the given context on the update queue.
	 * @param root
	 * @param connection
	 * @param component
	 */
	public void requestNotify(IContextHandle connection, IComponentHandle component, ILocation root) {
		// Queues a notification request even when no tracker exists. The job then writes an empty
		// conflict set for the context if its copy file area exists.
		LocalChangeContext context = new LocalChangeContext(component, connection, root);
		updateJob.queueChangeNotification(context);
	}

	/**
	 * Synchronizes conflicts for shareables.
	 * This method will cause the local conflicting changes related to these shareables to be loaded.
	 */
	public void synchronizeConflicts(Collection<IShareable> shareables, ILocation sandboxFolder, IProgressMonitor monitor) throws FileSystemException {
		// Each shareable gets two progress units, one for the share lookup and one for the
		// tracker, and one unit is left for the wait. getTracker only queues initialization, so
		// the wait is what makes the loaded conflicts visible.
		SubMonitor progress = SubMonitor.convert(monitor, shareables.size()*2+1);
		for (IShareable shareable : shareables) {
			IShare share = shareable.getShare(progress.newChild(1));
			if (share != null) {
				IContextHandle connectionHandle = share.getSharingDescriptor().getConnectionHandle();
				IComponentHandle component = share.getSharingDescriptor().getComponent();
				getTracker(connectionHandle, component, sandboxFolder, progress.newChild(1));
			}
		}
		waitForLocalConflictJobs(progress.newChild(1));
	}

	   /**
	    * Set once, on the first trace call. Later changes to the system property have no effect
	    * until the class is reloaded.
	    */
	   private static boolean tracingStateInitialized = false;
	   /**
	    * Stays null when tracing is off or the trace file could not be opened, and then every
	    * message is dropped.
	    */
	   private static PrintStream traceStream = null;
	  /**
	   * Write a message if the local change tracing is enabled
	   */
	  public static void traceLocalChangeInfo(String info) {
		  // The value "true" sends trace output to standard output, and any other non-null value
		  // is used as a file path. If the file cannot be opened, the error is logged and tracing
		  // stays off. Each message is prefixed with the current date.
		  synchronized (LOCAL_CONFLICT_TRACING) {
			  if (!tracingStateInitialized) {
				  String traceState = System.getProperty(LOCAL_CONFLICT_TRACING);
				  if ("true".equalsIgnoreCase(traceState)) { //$NON-NLS-1$
					  traceStream = System.out;
				  } else if (traceState != null) {
					  try {
						  traceStream = new PrintStream(new File(traceState));
					  } catch (FileNotFoundException e) {
						  LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
					  }
				  }
				  tracingStateInitialized =  true;
			  }
		   
			  if (traceStream != null) {
				  traceStream.println(new Date().toString() + " " + info); //$NON-NLS-1$
			  }
		  }
	  }

	  /**
	   * Synchronize conflicts for all shares in the contexts of the given sandboxes
	   * @param sandboxes the sandboxes whose shares are synchronized
	 * @param traversalType the traversal type to be used when refreshing local changes
	 * @param monitor the progress monitor
	 * @throws FileSystemException 
	   */
	public void synchronizeConflicts(ISandbox[] sandboxes, ILocalChangeManager.RefreshType traversalType, IProgressMonitor monitor) throws FileSystemException {
		// Each sandbox gets one unit for listing its shares and a child of 100 units for the rest,
		// on a monitor sized 100 plus the sandbox count.
		final int length = sandboxes.length;
    	SubMonitor progress = SubMonitor.convert(monitor, 100 + length);
    	for (int i = 0; i < length; i++) {
			ISandbox sandbox = sandboxes[i];
			IShare[] shares = sandbox.allShares(progress.newChild(1));
			synchronizeConflicts(shares, traversalType, sandbox.getRoot(), progress.newChild(100));
		}
	}
    
	/**
	 * Synchronize the conflicts for the given shares
	 * @param shares the shares to be synchronized
	 * @param monitor a progress monitor
	 * @param traversalType the traversal type to be used when refreshing local changes
	 * @param root 
	 * @throws FileSystemException 
	 */
	private  void synchronizeConflicts(IShare[] shares, ILocalChangeManager.RefreshType traversalType, ILocation root, IProgressMonitor monitor) throws FileSystemException {
		// Creates or finds a tracker for each share, which queues loading for new ones, then waits
		// once for the job family instead of once per share. Null entries in the array are
		// skipped.
		SubMonitor progress = SubMonitor.convert(monitor, shares.length + 10);
        // Cause all the conflicts to be computed in the background
		for (IShare share : shares) {
			if (share != null) {
				IContextHandle connectionHandle = share.getSharingDescriptor().getConnectionHandle();
				IComponentHandle component = share.getSharingDescriptor().getComponent();
				getTracker(connectionHandle, component, root, progress.newChild(1));
			}
		}
		
		// Wait for all the local conflict related jobs to finish
		waitForLocalConflictJobs(progress.newChild(10));
		progress.done();
	}
	
	/**
	 * For each change whose tracker exists or could be created, a NOTIFY_CHANGED request is queued
	 * so the job persists the context and reports it. It then waits for the job.
	 */
	public void synchronizeConflicts(ILocalChange[] changes, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, changes.length+10);
		for (ILocalChange change : changes) {
			IContextHandle connection = change.getConnection();
			IComponentHandle component = change.getComponent();
			ILocation sandboxRoot = change.getSandboxRoot();
			LocalConflictTracker conflictTracker = getTracker(connection, component, sandboxRoot, progress.newChild(1));
			if (conflictTracker != null) {
				// Causes notification to occur
				LocalConflictManager.getInstance().requestNotify(connection, component, sandboxRoot);
			}
		}
		waitForLocalConflictJobs(progress.newChild(10));
		progress.done();
	}

	/**
	 * Trigger recomputation of the local change conflicts for a component in a workspace and wait
	 * for the recomputation to finish.
	 * @param workspace the workspace
	 * @param component the component
	 * @param monitor a progress monitor or <code>null</code>
	 */
	public void synchronizeConflicts(IWorkspaceConnection workspace, IComponentHandle component, ISandbox sandbox, IProgressMonitor monitor) {
		// Same split as beginUpdateOperation. When the caller's copy file area is locked for
		// update, a tracker that needs it is loaded here, and a notification is queued only if
		// loading succeeded. Otherwise a notification is requested and the method waits for the
		// job to process it.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		LocalConflictTracker tracker = getTracker(workspace.getContextHandle(), component, sandbox.getRoot(), progress.newChild(1));
		if (tracker == null) {
			return;
		}
		if (CFALockUtil.isLockedForUpdate(sandbox.getRoot(), component, workspace.getContextHandle())) {
			if (tracker.needInitialization()) {
				LocalChangeContext context = new LocalChangeContext(component, workspace.getContextHandle(), sandbox.getRoot());
				if (internalInitializeTracker(tracker, context, progress.newChild(99))) {
					updateJob.queueChangeNotification(context);
				}
			}
		} else {
			// Causes notification to occur
			ILocation sandboxRoot = sandbox.getRoot();
			LocalConflictManager.getInstance().requestNotify(workspace.getContextHandle(), component, sandboxRoot);
			waitForLocalConflictJobs(progress.newChild(99));
		}
		progress.done();
    }
	
	/**
	 * First joins the LocalChangeManager recompute family, so pending-change work that may produce
	 * local change events is done. Then it polls jobFamily every 100 ms until none of its jobs is
	 * in a state other than Job.NONE. The elapsed time is checked only when a busy job is seen:
	 * with 10000 ms, a job still running after ten seconds causes an error to be logged, and the
	 * method returns without waiting longer. An interrupt ends the wait silently.
	 */
	private void waitForJobs(Object jobFamily, long waitTimeInMillis, IProgressMonitor monitor) {
		try {
			Job.getJobManager().join(LocalChangeManager.RECOMPUTE_PENDING_CHANGES_FAMILY, monitor);
		} catch (OperationCanceledException e) {
			traceLocalChangeInfo("OCE"); //$NON-NLS-1$
		} catch (InterruptedException e) {
			traceLocalChangeInfo("IE"); //$NON-NLS-1$
		}
		traceLocalChangeInfo("waitForJobs"); //$NON-NLS-1$
		try {
			boolean needWait = true;
			long start = System.currentTimeMillis();
			while (needWait) {
				needWait= false;
					Job[] jobs = Job.getJobManager().find(jobFamily);
					traceLocalChangeInfo("waitFor: " + jobs.length + " jobs"); //$NON-NLS-1$ //$NON-NLS-2$
					for (Job job : jobs) {
						if (!job.belongsTo(jobFamily)) {
							continue;
						}
						if (job.getState() != Job.NONE) {
							if (System.currentTimeMillis() - start > waitTimeInMillis) {
								String message = NLS.bind("Job {0} has been in state {1} for too long", job.getName(), Integer.valueOf(job.getState()));
								traceLocalChangeInfo(message);
								LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, message, null));
								return;
							}
							needWait = true;
							break;
						}
					}
				if (needWait) {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			// We'll just return
		}
	}
	
	// Must be called while holding a lock to the sandbox
	private boolean internalInitializeTracker(LocalConflictTracker tracker, LocalChangeContext context, IProgressMonitor monitor) {
		// tracker.setInitialized() is always reached when the copy file area is missing or
		// initialization is attempted, even on a FileSystemException, so a failed load is not
		// retried endlessly. Only a successful load returns true.
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(context.getRoot());
		// With no copy file area, nothing can be loaded, so the tracker is just marked
		// initialized.
		if (cfa == null) {
			// couldn't get the cfa
			tracker.setInitialized();
		} else {
			if (tracker.needInitialization()) {
				try {
					ILocalConflictMetadata metadata = cfa.internalGetMetadata().getLocalConflictMetadata();
					Collection<LocalConflictRecord> localConflicts = metadata.getLocalConflicts(context.getConnection(), context.getComponent(), monitor);
					int size = localConflicts.size();
					// Records whose item has no pending change are dropped. If 5 records are read
					// and 2 of them are dropped, size 5 is greater than afterSize 3, so the 3 kept
					// records are written back to the metadata.
					localConflicts = getLocalConflictsWithLocalChanges(context, tracker, localConflicts, monitor);
					int afterSize = localConflicts.size();
					if (size > afterSize) {
						// Some local conflicts were dropped so update the metadata
						metadata.setLocalConflicts(context.getConnection(), context.getComponent(), localConflicts, monitor);
					}	
					tracker.setLocalConflicts(localConflicts);
					return true;
				} catch (FileSystemException e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
				} finally {
					tracker.setInitialized();
				}
			}
		}
		return false;
	}


	/*
	 * Prune the list of local conflicts by removing local conflicts that have no matching local change.
	 */
	private Collection<LocalConflictRecord> getLocalConflictsWithLocalChanges(LocalChangeContext context,
			LocalConflictTracker tracker, Collection<LocalConflictRecord> localConflicts, IProgressMonitor monitor) {
		// Collects the item ids of all records, then removes every id that has a pending change.
		// The ids left over belong to records without a local change, and those records are
		// dropped. Example: records for A, B and C with pending changes on A and C leave {B}, and
		// the result is [A, C]. When every id matches, the original collection is returned early.
		// When no sandbox is found the set stays empty, so all records are kept in a new list.
		if (localConflicts.isEmpty()) {
			return localConflicts;
		}
		ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(context.getRoot(), true);
		Set<UUID> conflictingVersionables = new HashSet<UUID>();
		if (sandbox != null) {
			for (LocalConflictRecord localConflictRecord : localConflicts) {
				conflictingVersionables.add(localConflictRecord.getVersionableHandle().getItemId());
			}
			ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
			lcm.syncPendingChanges(tracker.getContext().getConnection(), tracker.getContext().getComponent(), sandbox, monitor);
			ILocalChange[] pendingChanges = lcm.getPendingChanges(tracker.getContext().getConnection(), tracker.getContext().getComponent(), sandbox);
			for (ILocalChange localChange : pendingChanges) {
				if (localChange.getTarget() != null) {
					if (conflictingVersionables.contains(localChange.getTarget().getItemId())) {
						conflictingVersionables.remove(localChange.getTarget().getItemId());
					}
				}
				if (conflictingVersionables.isEmpty()) {
					return localConflicts;
				}
			}
		}
		
		List<LocalConflictRecord> withChanges = new ArrayList<LocalConflictRecord>();
		for (LocalConflictRecord localConflictRecord : localConflicts) {
			if (!conflictingVersionables.contains(localConflictRecord.getVersionableHandle().getItemId())) {
				withChanges.add(localConflictRecord);
			}
		}
		return withChanges;
	}

	/**
	 * Waits for the update job family with a ten-second limit on a busy job. A null monitor is
	 * passed through to the join.
	 */
	public void waitForLocalConflictJobs(IProgressMonitor monitor) {
		waitForJobs(UPDATE_LOCAL_CONFLICTS_FAMILY, 10000L, monitor);
	}

	/**
	 * Groups the committed changes by context. Each tracker that exists, or that findTracker can
	 * create, confirms its changes, and a notification is queued so the job persists and reports
	 * the result.
	 */
	public void commitChanges(ILocalChange[] committed, IProgressMonitor monitor) {
		Map<LocalChangeContext, List<ILocalChange>> changes = getChangesMap(committed);
		SubMonitor progress = SubMonitor.convert(monitor, changes.size());
		for (Map.Entry<LocalChangeContext, List<ILocalChange>> entry : changes.entrySet()) {
			LocalConflictTracker tracker = findTracker(entry.getKey(), progress.newChild(1));
			if (tracker != null) {
				tracker.confirmChanges(entry.getValue().toArray(new ILocalChange[entry.getValue().size()]));
				updateJob.queueChangeNotification(entry.getKey());
			}
		}
		progress.done();
		
	}

	/**
	 * Reads the context field of each change, so every element must be a LocalChange. Changes with
	 * a null context are left out, and changes sharing a context are collected in their original
	 * order.
	 */
	private Map<LocalChangeContext, List<ILocalChange>> getChangesMap(ILocalChange[] changes) {
		Map<LocalChangeContext, List<ILocalChange>> changesMap = new HashMap<LocalChangeContext, List<ILocalChange>>();
		for (ILocalChange c : changes) {
			LocalChangeContext ctx = ((LocalChange) c).context;
			if (ctx != null) {
				List<ILocalChange> changesList = changesMap.get(ctx);
				if (changesList == null) {
					changesList = new ArrayList<ILocalChange>();
					changesMap.put(ctx, changesList);
				}
				changesList.add(c);
			}
		}
		return changesMap;
	}

}
