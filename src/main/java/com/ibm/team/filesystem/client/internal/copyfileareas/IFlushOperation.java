/*
 * Callback that is handed a collection of changed values of type T to flush, with a progress
 * monitor; it may fail with FileSystemException.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IFlushOperation<T> {
	
	public void flush(Collection<T> changed, IProgressMonitor monitor) throws FileSystemException;

}
