/*
 * Coalesces requests to write a disk-backed hash map into one background system job. Each request
 * restamps the request time and schedules the job 200 ms later, and the job persists only after
 * that long passes with no newer request. Subclasses supply the map. Persisting runs while holding
 * the shared lock object. On success it marks the busy flag complete, and on a map exception it
 * flags the owner corrupt.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.utils.PersistentBusyFlag;
import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;
import com.ibm.team.internal.repository.rcp.dbhm.PersistentDiskBackedHashMap;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AsyncSavePDBHMJob extends Job {

	private static final int SCHEDULING_DELAY = 200;
	/**
	 * Written by requesting threads and read by the job thread, hence volatile.
	 */
	private volatile long latestRequest;
	private Object lockObj;
	private final PersistentBusyFlag busyFlag;
	private final ICorruptible corruptible;

	public AsyncSavePDBHMJob(String name, PersistentBusyFlag busyFlag, Object lockObj, ICorruptible corruptible) {
		super(name);
		this.setUser(false);
		this.setSystem(true);
		this.lockObj = lockObj;
		this.busyFlag = busyFlag;
		this.corruptible = corruptible;
	}

	public void requestSave() {
		latestRequest = System.currentTimeMillis();
		this.schedule(SCHEDULING_DELAY);
	}

	protected abstract PersistentDiskBackedHashMap<?,?> getMapToPesist();

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Example: a request at t=1000 and a run at t=1150 give 150 < 200, so the job reschedules
		// itself and returns cancel. A run at t=1200 or later goes on to persist.
		if ((System.currentTimeMillis() - latestRequest) < SCHEDULING_DELAY) {
			schedule(SCHEDULING_DELAY);
			return Status.CANCEL_STATUS;
		}
		MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", 0, Messages.AsyncSavePDBHMJob_0, null); //$NON-NLS-1$
		synchronized (lockObj) {
			PersistentDiskBackedHashMap<?,?> toPersist = getMapToPesist();
			try {
				// A null map means there is nothing to save, so the busy flag is left untouched.
				if (toPersist != null) {
					toPersist.persist();
					busyFlag.setComplete(result);
				}
			} catch (DBHMException e) {
				corruptible.setCorrupt(true, "Save failed", e); //$NON-NLS-1$
				result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.AsyncSavePDBHMJob_1, e));
			} catch (IOException e) {
				result.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.AsyncSavePDBHMJob_2, e));
			}
		}
		return result;
	}
	
	@Override
	public boolean belongsTo(Object family) {
		// Puts this job in the copy file area manager's job family, so callers can join or cancel
		// it through that family.
		if (ICopyFileAreaManager.instance == family) {
			return true;
		}
		return super.belongsTo(family);
	}
}
