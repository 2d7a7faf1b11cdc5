package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Knows how to load and store some kind of metadata.
 * There is only one loaded/changed instance of the metadata per path at a time.
 * Subclasses provide the LockableMap through getLockableMap.
 */
public abstract class DiskBackedMapManager<K, V> {

	protected Map<IPath, LockableMap<K, V>> inUse;
	private AsyncSaveJob                saveJob;
	protected Set<IPath>                lockedExclusively = new HashSet<IPath>();

	protected ReadWriteLock             lock;
	protected final ICorruptible corruptible;

	public DiskBackedMapManager(ReadWriteLock lock, PersistentBusyFlag busyFlag, ICorruptible corruptible) {
		this.lock = lock;
		this.inUse = new HashMap<IPath, LockableMap<K,V>>();
		this.saveJob = new AsyncSaveJob(busyFlag);
		this.corruptible = corruptible;
	}

	protected AsyncSaveJob getSaveJob() {
		return saveJob;
	}



	/**
	 * Loads a LockableMap. Either exclusively or non-exclusively, which will also either update or read the persisted map.
	 * @param path the path of the parent folder for the structure to load
	 * @param exclusive true if this thread intends to modify the map and persist it
	 * @return the lockable map
	 * @throws FileSystemException if some error happened
	 */
	public LockableMap<K,V> loadMap(IPath path, boolean exclusive, IPath realPath) throws FileSystemException {

		// The read lock is held past a successful return and is given back only by releaseMap, so
		// every loadMap that returns must be paired with exactly one releaseMap.
		lock.acquireRead();
		boolean success = false;
		try {
			LockableMap<K,V> map;
			// Guarding inUse keeps one map per path even when two threads load the same path at
			// once.
			synchronized (inUse) {
				if ((map = inUse.get(path)) == null) {
					try {
						inUse.put(path, map = getLockableMap(path, realPath));
					}
					catch (DBHMException e) {
						// Corruption is flagged before the exception is rethrown, so callers see
						// the failure and the store is marked corrupt.
						corruptible.setCorrupt(true, "Failure during load", e);
						throw e;
					} catch (Exception e) {
						throw new FileSystemException(Messages.DiskBackedMapManager_1, e);
					}
				}
				if (exclusive && !lockedExclusively.contains(path)) {
					// The busy flag is raised for every exclusive load of a path not yet tracked
					// as exclusive, whether or not its map was already in inUse.
					setBusy();
					lockedExclusively.add(path);
				}
			}

			// if we acquire cancelSave before we check whether to hand out a new map, we might be able to cancel a pending save seconds before
			// its timeout, but its requester might actually just get a map, thinking it has been saved
			saveJob.cancelSave(path);
			// This may block until other holders release; the read lock is already held, so the
			// save job cannot close this map meanwhile.
			map.acquire(exclusive);
			success = true;
			return map;
		} finally {
			// On any failure the read lock is given back here, because the caller gets no map to
			// pass to releaseMap.
			if (!success)
				lock.release();
		}
	}

	private void setBusy() {
		MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", -1, "Exception setting busy flag", null);
		saveJob.busyFlag.setBusy(multi);
		if (!multi.isOK())
			LoggingHelper.log(multi);
	}

	/**
	 * Releases a map that has been loaded and is not needed anymore.
	 * @param map the map
	 * @throws FileSystemException
	 */
	public void releaseMap(LockableMap<K,V> map) throws FileSystemException {
		// A save is requested only when release reports true; in every case the read lock taken by
		// loadMap is given back.
		if (map.release()) {
			saveJob.requestSave(map.getPath());
		}
		lock.release();
	}

	/**
	 * Closes all the maps that are in use.
	 * @throws FileSystemException
	 */
	public void closeAll() throws FileSystemException {
		// The caller must already hold the write lock, so no map can be loaded or released while
		// all of them are closed.
		Assert.isTrue(lock.threadWrites() > 0);
		MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, "Errors happening while saving map", null);
		Iterator<LockableMap<K,V>> i = inUse.values().iterator();
		while (i.hasNext()) {
			LockableMap<K, V> current = i.next();
			try {
				// The entry is removed before close, so a map whose close fails is still dropped
				// from inUse and is not retried.
				i.remove();
				current.close();
			} catch (DBHMException e) {
				corruptible.setCorrupt(true, "Failure during closeAll()", e);
				result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, errorClosing(current), e));
			} catch (IOException e) {
				result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, errorClosing(current), e));
			}
		}
		lockedExclusively.clear();
		// Completion is signalled even when errors were collected; those errors then go to the
		// caller in the thrown exception.
		saveJob.busyFlag.setComplete(result);
			
		if (!result.isOK())
			throw new FileSystemStatusException(result);
	}

	private String errorClosing(LockableMap<K,V> current) {
		return NLS.bind("Error closing {0}", current.getPath(), new Object[0]);
	}


	public class AsyncSaveJob extends Job {

		/**
		 * Once more than 1024 paths are pending, the job saves at once instead of waiting for
		 * requests to stop.
		 */
		private static final int SAVE_THRESHOLD = 1 * 1024;
		private static final int SCHEDULING_DELAY = 200;

		private Collection<IPath> toSave = new LinkedHashSet<IPath>();
		private volatile long latestRequest;
		private PersistentBusyFlag busyFlag;

		public AsyncSaveJob(PersistentBusyFlag busyFlag) {
			super("Saving metadata maps");
			setUser(false);
			setSystem(true);
			this.busyFlag = busyFlag;
		}

		public void requestSave(IPath path) {
			synchronized (toSave) {
				toSave.add(path);
			}
			latestRequest = System.currentTimeMillis();
			// Each request reschedules the job, so a steady stream of requests keeps pushing the
			// save back until they pause for SCHEDULING_DELAY ms or the threshold is passed.
			schedule(SCHEDULING_DELAY);
		}

		/**
		 * Called from loadMap so that a map handed out again is not closed by a save that was
		 * already pending.
		 */
		private void cancelSave(IPath path) {
			synchronized (toSave) {
				toSave.remove(path);
			}
		}

		public PersistentBusyFlag getBusyFlag() {
			return busyFlag;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {

			// Only proceed if no more request has been done since, or the size of toSave is big enough
			if (System.currentTimeMillis() - latestRequest < SCHEDULING_DELAY) {
				boolean mustSave;
				synchronized (toSave) {
					mustSave = toSave.size() > SAVE_THRESHOLD;
				}
				if (!mustSave) {
					schedule(SCHEDULING_DELAY);
					return Status.CANCEL_STATUS;
				}
			}

			MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, "Errors happened while saving map", null);
			// The write lock waits for all readers, so no map is closed while a loadMap caller
			// still holds it.
			lock.acquireWrite();
			try {
				// An exclusively loaded map with the flag not set is only reported in the result;
				// the save still goes ahead.
				if (!busyFlag.isBusy() && !lockedExclusively.isEmpty())
					result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind("Expected busyFlag to be set: {0}", busyFlag, new Object[0])));
				boolean saved = false;
				IPath next;
				while ((next = getNext()) != null) {
					// first make sure it is not in use anymore
					LockableMap<K,V> toSave = inUse.remove(next);
					// The path is dropped from lockedExclusively even when no map is found for it
					// in inUse.
					lockedExclusively.remove(next);
					if (toSave != null) {
						// closing the map releases its streams, so that resources are not kept hanging around un-needed
						try {
							toSave.close();
							saved = true;
						} catch (DBHMException e) {
							corruptible.setCorrupt(true, "close() failed", e); 
							result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind("Error closing {0}", next, new Object[0]), e));
						} catch (IOException e) {
							result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind("Error closing {0}", next, new Object[0]), e));
						}

					}
				}
				// the whole maps are saved, our work here is done
				if (lockedExclusively.isEmpty() && (saved || !result.isOK()))
					busyFlag.setComplete(result);
			} finally {
				lock.release();
			}
			return result;
		}

		/**
		 * LinkedHashSet order makes paths come out in the order they were first requested.
		 */
		private IPath getNext() {
			synchronized (toSave) {
				if (toSave.isEmpty())
					return null;
				Iterator<IPath> i = toSave.iterator();
				IPath path = i.next();
				i.remove();
				return path;
			}
		}

	}

	protected abstract LockableMap<K,V> getLockableMap(IPath metaDataDir, IPath startingParentForNewFileItem);
}
