package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class MetadataUpdateJob extends Job {

	static final boolean DEBUG = System.getProperty("jazz.scm.debug.metadataUpdateJob", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

	static final boolean DETAILED_DEBUG = System.getProperty("jazz.scm.debug.metadataUpdateJob.detailed", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** Maximum amount of lock time */
	private static final long MAX_LOCK_TIME = 500;

	/** How long to wait to batch up updates. */
	private static final long SCHEDULING_DELAY = 200;

	static class UpdateRequest {

		final ManagedFileStore store;

		private final boolean updateChildren;

		private final boolean updateElement;

		public UpdateRequest(ManagedFileStore store, boolean updateChildren) {
			// With the two-argument form, a request updates either the children or the element,
			// never both.
			this(store, updateChildren, !updateChildren);
		}
		public UpdateRequest(ManagedFileStore store, boolean updateChildren, boolean updateElement) {
			this.store = store;
			this.updateChildren = updateChildren;
			this.updateElement = updateElement;
		}

		public boolean update(SubMonitor monitor) {
			try {
				monitor.subTask(NLS.bind(Messages.MetadataUpdateJob_UpdatingMetadataSubTask, 
						store.getCfaPath().append(store.getLocalPath()))); 
				if (DETAILED_DEBUG) {
					System.out.print("Updating metadata for "+
							store.getCfaPath().append(store.getLocalPath()).toOSString());
					if (updateChildren) {
						System.out.println(" including children");
					} else {
						System.out.println();
					}
				}
				boolean updated = store.ensureMetadataUpToDate(updateElement, updateChildren, monitor);
				if (DEBUG && updated) {
					System.out.print("Metadata updated for "+
							store.getCfaPath().append(store.getLocalPath()).toOSString());
					if (updateChildren) {
						System.out.println(" including children");
					} else {
						System.out.println();
					}
				}
				return updated;
			} catch (CoreException e) {
				LoggingHelper.log(e);
			}
			return false;
		}

		/**
		 * Requests are grouped and locked by the first segment of their local path, so every
		 * request under the same top-level folder shares one lock.
		 */
		public IPath getLockPath() {
			return new Path(null, store.getLocalPath().segment(0));
		}

		/**
		 * Combine this update request with another one by either replacing or merging it.
		 * @param existing The other update request or <code>null</code> if there is not one pending
		 * @return new request that should be queued
		 */
		public UpdateRequest combine(UpdateRequest existing) {
			// early out if there is no existing request.
			if (existing == null) {
				return this;
			}

			// if the existing update has everything this request has then we are done.
			if ((existing.updateChildren && existing.updateElement)) {
				// An existing request that already covers both the element and the children
				// includes everything this one could add.
				return existing;
			}
			
			// if this request has everything the existing request has then just replace it
			if (updateChildren && updateElement) {
				return this;
			}

			// if the existing request was the same as this request, we are done.
			if (existing.updateChildren == updateChildren && existing.updateElement == updateElement) {
				return existing;
			}

			// just return a new request that combines the two
			return new UpdateRequest(store, updateChildren || existing.updateChildren, updateElement || existing.updateElement);
		}

		public IPath getCfaPath() {
			return store.getCfaPath();
		}

		public IPath getLocalPath() {
			return store.getLocalPath();
		}

	}

	/**
	 * Maps from CFA path to map from locked path to local path to UpdateRequest
	 */
	private final Map updates = new HashMap();

	// Set to true once we discover that the workspace is initialized.
	// We use this initially to detect when it is safe to start processing updates.
	private boolean workspaceReady = false;

	/**
	 * Lazily creates the single shared job; it is a system job, so it is hidden from the normal
	 * progress views.
	 */
	private static synchronized MetadataUpdateJob getInstance() {
		if (instance == null) {
			instance = new MetadataUpdateJob();
			instance.setSystem(true);
		}
		return instance;
	}

	public static void queueUpdate(ManagedFileStore store, boolean updateChildren) {
		if (DETAILED_DEBUG) {
			System.out.print("Request to update metadata for "+
					store.getCfaPath().append(store.getLocalPath()).toOSString());
			if (updateChildren) {
				System.out.println(" including children");
			} else {
				System.out.println();
			}
		}
		getInstance().queue(new UpdateRequest(store, updateChildren));
	}
	private ThreadLocal updating = new ThreadLocal() {
		protected Object initialValue() {
			return Boolean.FALSE;
		}
	};
	private static MetadataUpdateJob instance;

	public MetadataUpdateJob() {
		super(Messages.MetadataUpdateJob_JobName); 
	}
	
	private void queue (UpdateRequest request) {
		synchronized (updates) {
			// Requests raised while this thread is itself running an update are dropped; an update
			// that triggers further metadata writes would otherwise queue itself again and make
			// the job loop.
			if (!((Boolean)updating.get()).booleanValue()) {
				IPath cfaLocation = request.getCfaPath();
				Map cfaUpdates = (Map)updates.get(cfaLocation);
				if (cfaUpdates == null) {
					cfaUpdates = new HashMap();
					updates.put(cfaLocation, cfaUpdates);
				}
				IPath lockPath = request.getLockPath();
				Map pathUpdates = (Map)cfaUpdates.get(lockPath);
				if (pathUpdates == null) {
					// Paths are ordered segment by segment, with a shorter path sorting before any
					// longer path it prefixes, so a folder is always processed before the entries
					// beneath it. For example, "a" < "a/b" < "a/c" < "b".
					pathUpdates = new TreeMap(new Comparator() {
						public int compare(Object o1, Object o2) {
							IPath p1 = (IPath)o1;
							IPath p2 = (IPath)o2;
							int segmentCount = p1.segmentCount();
							int segmentCount2 = p2.segmentCount();
							int min = Math.min(segmentCount, segmentCount2);
							for (int i = 0; i < min; i++) {
								int compare = p1.segment(i).compareTo(p2.segment(i));
								if (compare != 0) {
									return compare;
								}
							}
							return segmentCount - segmentCount2;
						}
					});
					cfaUpdates.put(lockPath, pathUpdates);
				}
				IPath localPath = request.getLocalPath();
				UpdateRequest existing = (UpdateRequest)pathUpdates.get(localPath);
				// Merging keeps one pending request per local path: two requests for the same path
				// fold into one whose flags are the OR of both, so a single pass does everything
				// either caller asked for.
				UpdateRequest valueToQueue = (UpdateRequest)request.combine(existing);
				pathUpdates.put(localPath, valueToQueue);
			}
		}
		// The job is scheduled even when the request was dropped; a short delay lets requests that
		// arrive close together be handled in one run.
		schedule(SCHEDULING_DELAY);
	}

	private void requeue(IPath cfaLocation, IPath lockPath, TreeMap lockUpdates) {
		synchronized (updates) {
			Map cfaUpdates = (Map)updates.get(cfaLocation);
			if (cfaUpdates == null) {
				cfaUpdates = new HashMap();
				updates.put(cfaLocation, cfaUpdates);
			}
			IPath key = lockPath;
			Map existingLockUpdates = (Map)cfaUpdates.get(key);
			if (existingLockUpdates != null) {
				// schedule each one individually
				for (Iterator updateIt = lockUpdates.values().iterator(); updateIt.hasNext();) {
					UpdateRequest update = (UpdateRequest) updateIt.next();
					IPath localPath = update.getLocalPath();
					UpdateRequest existing = (UpdateRequest)existingLockUpdates.get(localPath);
					UpdateRequest valueToQueue = (UpdateRequest)update.combine(existing);
					existingLockUpdates.put(localPath, valueToQueue);
				}
			} else {
				// With no newer requests for this lock, the remaining map is reused as is; it
				// already has the path ordering comparator.
				cfaUpdates.put(key, lockUpdates);
			}
		}
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.Job#shouldRun()
	 */
	public boolean shouldRun() {
		synchronized (updates) {
			return !updates.isEmpty();
		}
	}

	protected IStatus run(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// Nothing is processed until the resources bundle is active; the job checks again after
		// ten times the normal delay (2 s) and leaves the queue untouched.
		if (!isWorkspaceReady()) {
			schedule(SCHEDULING_DELAY*10);
			return Status.OK_STATUS;
		}

		while (true) {
			IPath lockPath = null;
			TreeMap lockUpdates = null;
			IPath cfaLocation = null;
			synchronized (updates) {
				if (updates.isEmpty()) {
					// The job keeps rescheduling itself while the file system is running; during
					// shutdown it stops once the queue is empty.
					if (!FileSystemCore.isShutDown()) {
						schedule(SCHEDULING_DELAY);
					}
					return Status.OK_STATUS;
				}
				// Take the first CFA entry and its first lock.
				Iterator cfaIt = updates.entrySet().iterator();
				Map.Entry next = (Map.Entry)cfaIt.next();
				cfaLocation = (IPath)next.getKey();
				Map cfaUpdates = (Map)next.getValue();
				Iterator locks = cfaUpdates.entrySet().iterator();
				if (locks.hasNext()) {
					next = (Map.Entry)locks.next();
					lockPath = (IPath) next.getKey();
					lockUpdates = (TreeMap)next.getValue();
					locks.remove();

					// Remove the map for the CFA entry if there are no more locks.
					if (!locks.hasNext()) {
						cfaIt.remove();
					}
				} else {
					// Remove from the iterator if there are no locks.
					cfaIt.remove();
				}
			}
			if (lockUpdates != null) {
				progress.setWorkRemaining(100);
				try {
					process(cfaLocation, lockPath, lockUpdates, progress.newChild(1));
				} catch (OperationCanceledException e) {
					// The unprocessed remainder goes back into the queue, merged with any newer
					// requests for the same lock, before the cancel is rethrown.
					requeue(cfaLocation, lockPath, lockUpdates);
					// requeue the job
					schedule(SCHEDULING_DELAY);
					throw e;
				}
			}
		}
	}

	/**
	 * Returns true when it is safe to process updates. At this point we use the
	 * readiness of the org.eclipse.core.resources to indicate that it is safe.
	 * @return true when it should be safe to start processing
	 */
	public boolean isWorkspaceReady() {
		// Once true, the flag stays true and the bundle lookup is skipped. Any failure to find out
		// the state counts as ready, so updates are never blocked for good.
		if (!workspaceReady) {
			BundleContext bundleContext = FileSystemCoreActivator.getBundleContext();
			if (bundleContext == null) {
				workspaceReady = true;
			} else {
				ServiceTracker packageAdminServiceTracker = getPackageAdminServiceTracker(bundleContext);
				try {
					try {
						PackageAdmin packageAdmin = (PackageAdmin) packageAdminServiceTracker.getService();
						if (packageAdmin == null) {
							workspaceReady = true;
						} else {
							Bundle[] bundles = packageAdmin.getBundles("org.eclipse.core.resources", null); //$NON-NLS-1$
							if (bundles.length != 1) {
								// problem finding bundle, just assume it is going to be ok.
								workspaceReady = true;
							} else {
								workspaceReady = bundles[0].getState() == Bundle.ACTIVE;
							}
						}
					} catch (Exception e) {
						// problem finding bundle, just assume it is going to be ok.
						workspaceReady = true;
					}
				} finally {
					try {
						if (packageAdminServiceTracker != null) {
							packageAdminServiceTracker.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return workspaceReady;
	}
	private ServiceTracker getPackageAdminServiceTracker(BundleContext bundleContext) {
		ServiceTracker packageAdminServiceTracker = new ServiceTracker(bundleContext, PackageAdmin.class.getName(), null);
		packageAdminServiceTracker.open();
		return packageAdminServiceTracker;
	}

	private void process(IPath cfaLocation, IPath lockPath, TreeMap lockUpdates, SubMonitor monitor) {
		monitor.setWorkRemaining(100);
		try {
			monitor.subTask(NLS.bind(Messages.MetadataUpdateJob_WaitingSubTask , cfaLocation)); 
			CFALockUtil.LockResult lockObject = CFALockUtil.createAndLockForUpdateOfChildren(cfaLocation, lockPath, true, monitor.newChild(1));
			long lockStart = System.currentTimeMillis();
			if (DEBUG) {
				System.out.println("Processing metadata updates for share "+cfaLocation.append(lockPath).toOSString());
			}
			// A non-zero code means the lock was not obtained; the requests are then dropped
			// unless the monitor was cancelled, in which case run() requeues them.
			if (lockObject.code == 0) {
				boolean updated = false;
				try {
					monitor.setWorkRemaining(lockUpdates.size() + 1);
					for (Iterator it = lockUpdates.values().iterator(); it.hasNext();) {
						UpdateRequest next = (UpdateRequest) it.next();
						// don't let the locks be held for a long time
						if (!monitor.isCanceled() && !isTimeToStop(lockStart, updated)) {
							try {
								updating.set(Boolean.TRUE);
								updated |= next.update(monitor.newChild(1));
								// The request is removed only after its update returns, so a
								// cancel during an update leaves that request in lockUpdates to be
								// requeued.
								it.remove();
							} finally {
								updating.set(Boolean.FALSE);
							}
						} else {
							if (DEBUG) {
								System.out.println("Processing time expired. Requeuing request to update " + next.store.getCfaPath().append(next.store.getLocalPath()).toOSString());
							}
							monitor.subTask(Messages.MetadataUpdateJob_TimedoutSubtask); 
							// Cancelling here leaves the current request and all later ones in
							// lockUpdates, because it.remove() is only reached after a successful
							// update; run() requeues exactly that remainder.
							throw new OperationCanceledException();
						}
					}
				} finally {
					// The lock and batching are ended even when the loop throws, so a timeout or
					// cancel never leaves the copy file area locked.
					CFALockUtil.endBatching(lockObject, monitor.newChild(1));
				}
				if (DEBUG) {
					long now = System.currentTimeMillis();
					System.out.println("Processing completed in " + (now - lockStart) + "ms for share " + cfaLocation.append(lockPath).toOSString());
				}
			} else if (monitor.isCanceled()) {
				// didn't lock or process, mark as canceled
				if (DEBUG) {
					System.out.println("Processing canceled. Requeuing request to update " + cfaLocation.append(lockPath).toOSString());
				}
				throw new OperationCanceledException();
			}
		} catch (FileSystemClientException e) {
			LoggingHelper.log((CoreException) e);
		}
	}

	/**
	 * Returns false after any update or during shutdown, so the limit only stops a run that has
	 * held the lock for more than MAX_LOCK_TIME (500 ms) without changing anything.
	 */
	private boolean isTimeToStop(long lockStart, boolean updated) {
		if (updated || FileSystemCore.isShutDown()) {
			return false;
		}
		return System.currentTimeMillis() - lockStart > MAX_LOCK_TIME;
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
	 */
	public boolean belongsTo(Object family) {
		// The job joins the families of both managers, so callers that wait on or cancel either
		// family also cover pending metadata updates.
		if (family == CopyFileAreaManager.instance) {
			return true;
		}
		if (family == LocalChangeManager.getInstance()) {
			return true;
		}
		return super.belongsTo(family);
	}

	/**
	 * The count is each copy file area plus each of its lock groups, not the number of individual
	 * requests. This read does not synchronize on updates.
	 */
	public int getUpdateCount() {
		int result = 0;
		Iterator it = updates.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// count the cfa location plus each lock in the cfa location
			result += 1 + ((Map)entry.getValue()).size();
		}
		return result;
	}
}
