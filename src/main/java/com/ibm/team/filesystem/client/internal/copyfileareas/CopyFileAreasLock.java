/*
 * Acquires one combined batching lock covering every lock the requests contribute, and releases it
 * later. Acquisition repeats until all requests confirm their locks are held. The progress budget
 * for each attempt is 10 for gathering, 30 for acquiring and 10 for validating.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CopyFileAreasLock implements ICopyFileAreasLock {
	private final Collection<ICopyFileAreaLockRequest> requests;
	/**
	 * Non-null only between a successful acquire and the matching release.
	 */
	AbstractLock lock;

	public CopyFileAreasLock(Collection<ICopyFileAreaLockRequest> requests) {
		this.requests = requests;
	}

	public void acquire(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor);
		retry: while (true) {
			progress.setWorkRemaining(100);
			// A set, so duplicate locks from different requests are combined only once.
			Set<AbstractLock> cfaRules = new HashSet<AbstractLock>();

			SubMonitor subProgress = progress.newChild(10);
			subProgress.setWorkRemaining(requests.size());
			for (Object item : requests) {
				// Requests must be CopyFileAreaLockRequest instances, even though the collection
				// is typed by the interface.
				CopyFileAreaLockRequest request = (CopyFileAreaLockRequest) item;
				request.addLocks(cfaRules, subProgress.newChild(1));
			}
			subProgress.done();


			AbstractLock batchLock = CopyFileAreaManager.instance.batchingLock.acquire(MultiLock.combine(cfaRules.toArray(new AbstractLock[cfaRules.size()])), CopyFileAreaManager.instance, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(30));

			boolean success = false;
			try {
				subProgress = progress.newChild(10);
				subProgress.setWorkRemaining(requests.size());
				for (Object item : requests) {
					CopyFileAreaLockRequest request = (CopyFileAreaLockRequest) item;
					if (!request.validateLocks(subProgress.newChild(1))) {
						// Validation failed: release the acquired lock and try again
						subProgress.done();
						// Leaving the try with success still false makes the finally release the
						// batch lock. The next pass then gathers the locks again from scratch.
						continue retry;
					}
				}
				subProgress.done();

				lock = batchLock;
				success = true;
				break;
			} finally {
				if (!success)
					CopyFileAreaManager.instance.batchingLock.release(batchLock, progress.newChild(1));
			}
		}
		progress.done();
	}

	@Override
	public void release(IProgressMonitor monitor) throws FileSystemException {
		// Releasing before acquiring, or releasing twice, throws IllegalMonitorStateException.
		if (lock == null)
			throw new IllegalMonitorStateException();
		CopyFileAreaManager.instance.batchingLock.release(lock, monitor);
		lock = null;
	}
}
