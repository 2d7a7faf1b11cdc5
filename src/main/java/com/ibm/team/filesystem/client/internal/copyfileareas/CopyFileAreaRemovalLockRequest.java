/*
 * Asks for a removal lock on each given copy file area location. After acquisition it checks that
 * the manager's batching lock still holds every one of them. An empty set adds nothing and
 * validates as true.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class CopyFileAreaRemovalLockRequest extends CopyFileAreaLockRequest {
	private final Set<ILocation> cfaPaths;

	public CopyFileAreaRemovalLockRequest(Set<ILocation> cfas) {
		this.cfaPaths = cfas;
	}

	@Override
	public void addLocks(Set<? super AbstractLock> locks, IProgressMonitor monitor) throws FileSystemException {
		for (ILocation path : cfaPaths) {
			CFARemoveLock lock = new CFARemoveLock(path);
			locks.add(lock);
		}
	}

	@Override
	public boolean validateLocks(IProgressMonitor monitor) throws FileSystemException {
		for (ILocation path : cfaPaths) {
			// The first location whose lock is not held ends validation, so the caller retries.
			if (!CopyFileAreaManager.instance.batchingLock.isLocked(new CFARemoveLock(path))) {
				monitor.done();
				return false;
			}
		}
		return true;
	}
}
