package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;

/**
 * Represents a share that is out of sync
 */
public interface IShareOutOfSync {

	/**
	 * The share whose local state differs from the repository.
	 */
	public IShare getShare();
}
