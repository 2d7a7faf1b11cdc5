package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;

/**
 * The event delivered to ICorruptCopyFileAreaListener.corrupt.
 */
public interface ICorruptCopyFileAreaEvent {

	/**
	 * @return true if the copy-file area is corrupted.
	 */
	public boolean isCorrupt();

	/**
	 * Return the location of the copy file area that has been modified. Just
	 * like the IResourceChangeEvent.getResource() returns null if there are
	 * multiple root, this function return null if there are multiple affected
	 * copy file areas.
	 * 
	 * @return
	 */
	public ILocation getRoot();
}
