package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Brings the copy file area metadata of managed file stores in line with what is on disk.
 */
final class ManagedFileTree {

	private ManagedFileTree() {
	}

	/**
	 * Refreshes the metadata of the store itself, taking the lock of its location.
	 */
	static void refreshMetadata(ManagedFileStore store, IProgressMonitor monitor) throws FileSystemException {
		store.ensureMetadataUpToDate(true, false, monitor);
	}

	/**
	 * Refreshes the metadata of the store and of everything below it on disk. The caller holds the
	 * lock on the store's location.
	 */
	static void refreshSubtree(ManagedFileStore root, IProgressMonitor monitor) throws FileSystemException, CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Progress is split 5, 15 and 80 out of 100: fetching the root's info, updating its
		// metadata, and the subtree.
		IFileInfo info = root.getBaseStore().fetchInfo(EFS.NONE, progress.newChild(5));
		ManagedFileStore.updateMetadata(root, info, progress.newChild(15));
		// Missing entries and symbolic links, even links to folders, are not descended into, so
		// link cycles cannot recurse forever.
		if (isFolder(info)) {
			refreshChildren(root, progress.newChild(80));
		}
		progress.done();
	}

	private static void refreshChildren(ManagedFileStore folder, IProgressMonitor monitor) throws FileSystemException, CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IFileInfo[] infos = folder.getBaseStore().childInfos(EFS.NONE, progress.newChild(10));
		// The metadata of all children is updated before any of them is descended into.
		int status = folder.updateMetadataForChildren(infos, progress.newChild(40));
		// An ignored folder, or one the metadata knows as a file or link, has no tracked children.
		if (status != ManagedFileStore.NO_CHANGE && status != ManagedFileStore.CHANGES_FOUND) {
			return;
		}
		// One tick per child: a file just ticks, while a folder hands its tick to its own
		// recursion.
		SubMonitor loop = progress.newChild(50).setWorkRemaining(infos.length);
		for (IFileInfo child : infos) {
			if (isFolder(child)) {
				refreshChildren(folder.getChild(child.getName()), loop.newChild(1));
			} else {
				loop.worked(1);
			}
		}
	}

	private static boolean isFolder(IFileInfo info) {
		return info.exists() && info.isDirectory() && !info.getAttribute(EFS.ATTRIBUTE_SYMLINK);
	}
}
