/*
 * Collects requests to bring managed file store metadata up to date and runs them in the
 * background. Callers go through queueUpdate, which hands requests to a single lazily created
 * system job. The job keeps them in a nested map keyed by copy file area and by share, the first
 * segment of each local path, and merges repeated requests for the same path. Each pass of run
 * takes one share's batch out of the map, locks that share through CFALockUtil and updates the
 * stores in path order. If a batch is cancelled or runs out of time, its unfinished requests are
 * put back and the job is rescheduled.
 */
package com.ibm.team.filesystem.client.internal.core;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.internal.FileSystemCoreActivator;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.ManagedFileStore;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil.LockResult;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Updates metadata of managed file stores in the background. Requests are
 * queued per copy file area and share and processed while holding the lock
 * for the share.
 */
public class MetadataUpdateJob extends Job {

	/**
	 * The helpers below check this logger for null before every use, so the class still runs
	 * without logging.
	 */
	private static final Log log = LoggingHelper.getLog(MetadataUpdateJob.class);

	private static boolean isDebugEnabled() {
		if (log != null && log.isDebugEnabled()) {
			return true;
		}
		return false;
	}

	private static boolean isTraceEnabled() {
		if (log != null && log.isTraceEnabled()) {
			return true;
		}
		return false;
	}

	private static void trace(String message, Throwable e) {
		if (log != null) {
			log.trace(message, e);
		}
	}

	private static void debug(String message) {
		if (log != null) {
			log.debug(message);
		}
	}


	/**
	 * One pending update for a single store, with flags for whether the store itself, its
	 * children, or both must be checked.
	 */
	private static class UpdateRequest {
		private final ManagedFileStore store;
		private final boolean updateChildren;
		private final boolean updateElement;

		/**
		 * Picks exactly one target: a request for the children leaves the element unflagged, and a
		 * request without children flags only the element.
		 */
		public UpdateRequest(ManagedFileStore store, boolean updateChildren) {
			this(store, updateChildren, !updateChildren);
		}

		public UpdateRequest(ManagedFileStore store, boolean updateChildren, boolean updateElement) {
			this.store = store;
			this.updateChildren = updateChildren;
			this.updateElement = updateElement;
		}

		/**
		 * Delegates to ensureMetadataUpToDate and returns whether a change was found. A
		 * FileSystemException is logged and counted as no change, so one failing store does not
		 * stop the rest of its batch.
		 */
		public boolean update(SubMonitor monitor) {
			try {
				monitor.subTask(NLS.bind(Messages.MetadataUpdateJob_UpdatingMetadataSubTask, store.getCfaPath().append(store.getLocalPath())));
				if (isDebugEnabled()) {
					String message = "Updating metadata for " + store.getCfaPath().append(store.getLocalPath()).toOSString(); //$NON-NLS-1$
					if (updateChildren) {
						message += " including children"; //$NON-NLS-1$
					}
					debug(message);
				}
				boolean changeFound = store.ensureMetadataUpToDate(updateElement, updateChildren, monitor);
				if (isDebugEnabled() && changeFound) {
					String message = "Metadata updated for " + store.getCfaPath().append(store.getLocalPath()).toOSString(); //$NON-NLS-1$
					if (updateChildren) {
						message += " including children"; //$NON-NLS-1$
					}
					debug(message);
				}
				return changeFound;
			} catch (FileSystemException e) {
				LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
			}
			return false;
		}
		
		/**
		 * The share is the first segment of the local path, so "proj/src/A.java" gives "proj". An
		 * empty local path means the copy file area root and gives null.
		 */
		public IRelativeLocation getLockPath() {
			if (!store.getLocalPath().isEmpty()) {
				return new RelativeLocation(store.getLocalPath().segment(0));
			}
			return null;
		}
		
		/**
		 * Merges this request with the one already queued for the same path by OR-ing their flags.
		 * An existing request that covers both targets, or has the same flags, is kept as is. For
		 * example, an existing children-only request (true, false) combined with a new
		 * element-only one (false, true) yields a new request (true, true).
		 */
		public UpdateRequest combine(UpdateRequest existing) {
			if (existing == null) {
				return this;
			}
			if (existing.updateChildren && existing.updateElement) {
				return existing;
			}
			if (updateChildren && updateElement) {
				return this;
			}
			if (existing.updateChildren == updateChildren && existing.updateElement == updateElement) {
				return existing;
			}
			return new UpdateRequest(store, updateChildren || existing.updateChildren, updateElement || existing.updateElement);
		}
		
		public ILocation getCfaPath() {
			return store.getCfaPath();
		}
		public IRelativeLocation getLocalPath() {
			return store.getLocalPath();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one job. Marking it as a system job
	 * keeps it out of the normal job progress lists.
	 */
	private static synchronized MetadataUpdateJob getInstance() {
		if (instance == null) {
			instance = new MetadataUpdateJob();
			instance.setSystem(true);
		}
		return instance;
	}

	/**
	 * With trace logging on, the request's path and a stack trace of the caller are written both
	 * to standard error and to the trace log.
	 */
	public static void queueUpdate(ManagedFileStore managedFileStore, boolean updateChildren) {
		if (isTraceEnabled()) {
			String message = "Request to update metadata for " + managedFileStore.getCfaPath().append(managedFileStore.getLocalPath()).toOSString(); //$NON-NLS-1$
			if (updateChildren) {
				message += " including children"; //$NON-NLS-1$
			}
			Exception exception = new Exception("Metadata Update Queued"); //$NON-NLS-1$
			exception.fillInStackTrace();
			exception.printStackTrace();
			trace(message, exception);
		}
		getInstance().queue(new UpdateRequest(managedFileStore, updateChildren));
	}

	// Delay in milliseconds before queued updates are processed
	private static final long SCHEDULING_DELAY = 200;
	/**
	 * Milliseconds a share's lock may be held before the remaining requests are handed back. The
	 * limit does not apply once a change has been found or during shutdown.
	 */
	private static final long MAX_LOCK_TIME = 500;
	private static MetadataUpdateJob instance;

	// map of copy file area paths to map of share paths to requests to update
	private final Map<ILocation, Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>> updates = new HashMap<ILocation, Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>>();
	/**
	 * Once set to true it is never cleared, so the bundle check in isWorkspaceReady runs only
	 * until it first succeeds.
	 */
	private boolean workspaceReady = false;
	/**
	 * True only while this thread is inside UpdateRequest.update. Queue calls made by that update
	 * on the same thread are then dropped instead of queuing more work.
	 */
	private ThreadLocal<Boolean> updating = new ThreadLocal<Boolean>(){
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	public MetadataUpdateJob() {
		super(Messages.MetadataUpdateJob_JobName);
	}
	
	/**
	 * Requests queued while the updating flag is set are discarded, although the job is still
	 * rescheduled below.
	 */
	private void queue(UpdateRequest updateRequest) {
		synchronized(updates) {
			// don't queue updates while update is being processed
			if (!updating.get().booleanValue()) {
				ILocation cfaPath = updateRequest.getCfaPath();
				Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>> cfaUpdates = updates.get(cfaPath);
				if (cfaUpdates == null) {
					cfaUpdates = new HashMap<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>();
					updates.put(cfaPath, cfaUpdates);
				}
				IRelativeLocation sharePath = updateRequest.getLockPath();
				// The return skips scheduling and may leave an empty map for the copy file area
				// behind. run removes such an empty map when it reaches it.
				if (sharePath == null) {
					// sharePath is null only for the copy file area root,
					// which this job does not update
					return;
				}
				TreeMap<IRelativeLocation, UpdateRequest> shareUpdates = cfaUpdates.get(sharePath);
				if (shareUpdates == null) {
					// Compares paths one segment at a time and puts a shorter path first when all
					// shared segments match. So "a/b" sorts before "a/b/c" (2 - 3 = -1), and
					// "a/b/z" sorts before "a/c" because "b" < "c". A parent is therefore updated
					// before its descendants.
					shareUpdates = new TreeMap<IRelativeLocation, UpdateRequest>(new Comparator<IRelativeLocation>() {
						@Override
						public int compare(IRelativeLocation path1, IRelativeLocation path2) {
							int segments = Math.min(path1.segmentCount(), path2.segmentCount());
							for (int i = 0; i < segments; i++) {
								int c = path1.segment(i).compareTo(path2.segment(i));
								if (c != 0) {
									return c;
								}
							}
							return path1.segmentCount() - path2.segmentCount();
						}
					});
					cfaUpdates.put(sharePath, shareUpdates);
				}
				IRelativeLocation localPath = updateRequest.getLocalPath();
				UpdateRequest existingRequest = shareUpdates.get(localPath);
				if (existingRequest == null) {
					shareUpdates.put(localPath, updateRequest);
				} else {
					shareUpdates.put(localPath, updateRequest.combine(existingRequest));
				}
			}
		}

		schedule(SCHEDULING_DELAY);
	}

	/**
	 * Merges the unfinished requests back with anything queued for the share in the meantime. If
	 * nothing is pending for that share, the skipped map itself is reinserted, keeping its path
	 * comparator. The caller is responsible for scheduling the job again.
	 */
	private void requeue(ILocation cfaPath, IRelativeLocation lockPath, TreeMap<IRelativeLocation, UpdateRequest> skippedUpdates) {
		synchronized(updates) {
			Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>> cfaUpdates = updates.get(cfaPath);
			if (cfaUpdates == null) {
				cfaUpdates = new HashMap<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>();
				updates.put(cfaPath, cfaUpdates);
			}
			IRelativeLocation sharePath = lockPath;
			TreeMap<IRelativeLocation, UpdateRequest> shareUpdates = cfaUpdates.get(sharePath);
			if (shareUpdates != null) {
				for (Iterator<UpdateRequest> iterator = skippedUpdates.values().iterator(); iterator.hasNext();) {
					UpdateRequest updateRequest = iterator.next();
					IRelativeLocation localPath = updateRequest.getLocalPath();
					UpdateRequest existingRequest = shareUpdates.get(localPath);
					if (existingRequest == null) {
						shareUpdates.put(localPath, updateRequest);
					} else {
						shareUpdates.put(localPath, updateRequest.combine(existingRequest));
					}
				}
			} else {
				cfaUpdates.put(sharePath, skippedUpdates);
			}
		}
	}

	/**
	 * Lets the job framework skip a scheduled run when nothing is queued.
	 */
	@Override
	public boolean shouldRun() {
		synchronized(updates) {
			return !updates.isEmpty();
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Retries every 2000 ms until the resources bundle is reported ready, without touching the
		// queue.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// Wait until the resources bundle is active
		if (!isWorkspaceReady()) {
			schedule(2000);
			return Status.OK_STATUS;
		}

		// Each loop takes one share's batch and removes it from the map while the lock is held.
		// Processing then happens outside the lock, so new requests can be queued meanwhile.
		while (true) {
			TreeMap<IRelativeLocation, UpdateRequest> next = null;
			ILocation cfaPath = null;
			IRelativeLocation lockPath = null;
			synchronized(updates) {
				if (updates.isEmpty()) {
					// Keeps the job polling every SCHEDULING_DELAY ms until shutdown. shouldRun
					// prevents those runs from doing anything while the map is empty.
					if (!FileSystemCore.isShutDown()) {
						schedule(SCHEDULING_DELAY);
					}
					return Status.OK_STATUS;
				}
				Iterator<Entry<ILocation, Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>>> cfaIterator = updates.entrySet().iterator();
				Entry<ILocation, Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>> cfaUpdates = cfaIterator.next();
				cfaPath = cfaUpdates.getKey();
				Iterator<Entry<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>> shareIterator = cfaUpdates.getValue().entrySet().iterator();
				if (shareIterator.hasNext()) {
					Entry<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>> shareUpdates = shareIterator.next();
					lockPath = shareUpdates.getKey();
					next = shareUpdates.getValue();
					shareIterator.remove();
					if (!shareIterator.hasNext()) {
						cfaIterator.remove();
					}
				} else {
					// Drops a copy file area entry that has no shares left, such as one created by
					// a request for the root.
					cfaIterator.remove();
				}
			}

			if (next != null) {
				// Resets the remaining work before each batch, since the number of batches is not
				// known ahead of time.
				progress.setWorkRemaining(100);
				try {
					process(cfaPath, lockPath, next, progress.newChild(1));
				} catch (OperationCanceledException e) {
					// requeue work
					requeue(cfaPath, lockPath, next);
					schedule(SCHEDULING_DELAY);
					throw e;
				}
			}
		}
	}

	/**
	 * Counts the workspace as ready when it cannot check: no bundle context, no PackageAdmin
	 * service, not exactly one bundle with that name, or any exception. Otherwise it is ready only
	 * when that bundle is ACTIVE.
	 */
	public boolean isWorkspaceReady() {
		if (!workspaceReady) {
			BundleContext context = FileSystemCoreActivator.getBundleContext();
			if (context == null) {
				workspaceReady = true;
				return workspaceReady;
			}
			ServiceTracker bundleTracker = getPackageAdminServiceTracker(context);
			try {
				PackageAdmin bundleAdmin = (PackageAdmin)bundleTracker.getService();
				if (bundleAdmin == null) {
					workspaceReady = true;
					return workspaceReady;
				}
				Bundle[] bundles = bundleAdmin.getBundles("org.eclipse.core.resources", null); //$NON-NLS-1$
				if ((bundles.length != 1)) {
					workspaceReady = true;
					return workspaceReady;
				}
					workspaceReady = (bundles[0].getState() == Bundle.ACTIVE);
			} catch (Exception e) {
				workspaceReady = true;
			} finally {
				try {
					if (bundleTracker != null)
						bundleTracker.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return workspaceReady;
	}

	/**
	 * The tracker is opened here and must be closed by the caller, which isWorkspaceReady does in
	 * its finally block.
	 */
	private ServiceTracker getPackageAdminServiceTracker(BundleContext context) {
		ServiceTracker bundleTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		bundleTracker.open();
		return bundleTracker;
	}

	/**
	 * Only a lock result code of 0 leads to processing. If locking fails because of cancellation,
	 * the exception lets run requeue the whole batch. For any other failure, or a logged
	 * FileSystemException, the batch is dropped rather than requeued.
	 */
	private void process(ILocation cfaPath, IRelativeLocation lockPath, TreeMap<IRelativeLocation, UpdateRequest> toUpdate, SubMonitor monitor) {
		monitor.setWorkRemaining(100);
		try {
			monitor.subTask(NLS.bind(Messages.MetadataUpdateJob_WaitingSubTask, cfaPath));
			LockResult lock = CFALockUtil.createAndLockForUpdateOfChildren(cfaPath, lockPath, true, monitor.newChild(1));
			long startTime = System.currentTimeMillis();
			if (isDebugEnabled()) {
				debug("Processing metadata updates for share " + cfaPath.append(lockPath).toOSString()); //$NON-NLS-1$
			}
			if (lock.code == 0) {
				boolean changeFound = false;
				try {
					// One unit of work per request plus one for ending the batch.
					monitor.setWorkRemaining(toUpdate.size() + 1);
					Iterator<UpdateRequest> iterator = toUpdate.values().iterator();
					while (iterator.hasNext()) {
						UpdateRequest updateRequest = iterator.next();
						// stop on cancellation or when the lock has been held too long;
						// the remaining requests are requeued by the caller
						if (monitor.isCanceled() || isTimeToStop(startTime, changeFound)) {
							if (isDebugEnabled()) {
								debug("Processing time expired. Requeuing request to update " + updateRequest.store.getCfaPath().append(updateRequest.store.getLocalPath()).toOSString()); //$NON-NLS-1$
							}
							monitor.subTask(Messages.MetadataUpdateJob_TimedoutSubtask);
							throw new OperationCanceledException();
						}
						try {
							// The flag is set only for the duration of a single update and is
							// always cleared in finally, even if the update throws.
							updating.set(true);
							changeFound |= updateRequest.update(monitor.newChild(1));
							// Removing each completed request lets a later cancellation requeue
							// exactly the requests that have not run yet.
							iterator.remove();
						} finally {
							updating.set(false);
						}
					}
				} finally {
					// Runs even when the loop throws OperationCanceledException, so the share lock
					// is always released.
					CFALockUtil.endBatching(lock, monitor.newChild(1));
				}
				if (isDebugEnabled()) {
					debug("Processing completed in " + (System.currentTimeMillis() - startTime) + "ms for share " + cfaPath.append(lockPath).toOSString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				if (monitor.isCanceled()) {
					if (isDebugEnabled()) {
						debug("Processing canceled. Requeuing request to update " + cfaPath.append(lockPath).toOSString());//$NON-NLS-1$
					}
					throw new OperationCanceledException();
				} else {
					if (isDebugEnabled()) {
						debug("Lock result of " + lock.code + " so processing skipped for " + cfaPath.append(lockPath).toOSString());//$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} catch (FileSystemException e) {
			LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
		}
	}

	/**
	 * Stops only when no change has been found, the system is not shutting down, and more than
	 * MAX_LOCK_TIME has passed. For example, a start at 1000 and a check at 1600 gives 600 > 500,
	 * so the remaining requests are yielded.
	 */
	private boolean isTimeToStop(long startTime, boolean changeFound) {
		if (changeFound || FileSystemCore.isShutDown()) {
			return false;
		}
		if (System.currentTimeMillis() - startTime > MAX_LOCK_TIME) {
			return true;
		}

		return false;
	}
	
	/**
	 * Puts this job in the job families of both the copy file area manager and the local change
	 * manager, so operations on either family also include it.
	 */
	@Override
	public boolean belongsTo(Object family) {
		if (family == CopyFileAreaManager.instance) {
			return true;
		}
		if (family == LocalChangeManager.getInstance()) {
			return true;
		}
        return super.belongsTo(family);
    }
	
	/**
	 * Counts each copy file area plus each of its shares, not individual requests. It reads the
	 * map while holding its lock.
	 */
	public int getUpdateCount() {
		// For example, two copy file areas with three shares and one share pending give (1 + 3) +
		// (1 + 1) = 6.
		int count = 0;
		synchronized(updates) {
			for (Entry<ILocation, Map<IRelativeLocation, TreeMap<IRelativeLocation, UpdateRequest>>> urs : updates.entrySet()) {
				count += 1 + urs.getValue().size();
			}
		}
		return count;
	}
}
