package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Subclasses must keep addLocks and validateLocks in agreement. A request that adds no locks has
 * to validate as true.
 */
public abstract class CopyFileAreaLockRequest implements ICopyFileAreaLockRequest {
	/**
	 * Adds the locks needed by this request to the given set.
	 */
	public abstract void addLocks(Set<? super AbstractLock> locks, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Checks whether the locks needed by this request are already held.
	 */
	public abstract boolean validateLocks(IProgressMonitor monitor) throws FileSystemException;
}
