/*
 * Adapts a full subtree refresh of one file storage to SharingManager's FileSystemAccessor
 * callback.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.SharingManager;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Refreshes the whole cached subtree of a file storage.
 */
class SubTreeRefresher implements SharingManager.FileSystemAccessor {

	final LocalChangeTracker.LocalChangeVisitor visitor;

	private final IFileStorage fileStorage;

	private final SubMonitor monitor;

	SubTreeRefresher(LocalChangeTracker.LocalChangeVisitor visitor, IFileStorage storage, SubMonitor monitor) {
		this.visitor = visitor;
		this.fileStorage = storage;
		this.monitor = monitor;
	}

	/**
	 * Refreshes to unlimited depth, using Integer.MAX_VALUE. Each call takes a new one-tick child
	 * of the monitor, so repeated calls consume more of it.
	 */
	public void run() throws FileSystemException {
		fileStorage.refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
	}

}
