/*
 * Runs the local filesystem event loop until it returns or throws, logs any CoreException, then
 * clears the shared listener's started and disposed flags while holding its monitor.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.listen.LocalFilesystemListener;

import org.eclipse.core.runtime.CoreException;

class ListenerRunnable implements Runnable {
	final StorageManager.Listener listener;

	ListenerRunnable(StorageManager.Listener listener) {
		this.listener = listener;
	}

	public void run() {
		try {
			LocalFilesystemListener.enterEventLoop();
		} catch (CoreException e) {
			LoggingHelper.log(e);
		} finally {
			synchronized (listener) {
				listener.started = false;
				listener.disposed = false;
			}
		}
	}
}
