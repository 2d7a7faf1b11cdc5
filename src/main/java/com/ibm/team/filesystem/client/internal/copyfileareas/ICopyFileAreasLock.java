package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Returned by ICopyFileAreaManager.lock; call release once the locked work is finished.
 */
public interface ICopyFileAreasLock {
	/**
	 * Release the lock held by this CFA lock. Also violate the locks associated with the copy file areas in the lock
	 * request. Subsequent operations could throw an exception if previously requested associated locks have been
	 * violated in the mean time.
	 * 
	 * @param monitor
	 * @throws FileSystemException
	 */
	public void release(IProgressMonitor monitor) throws FileSystemException;
}
