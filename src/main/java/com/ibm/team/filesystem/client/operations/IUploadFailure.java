/*
 * Describes one failed upload: its shareable, status, whether the commit was atomic, and a
 * settable skip flag.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import org.eclipse.core.runtime.IStatus;

public interface IUploadFailure {

	public IShareable getShareable();
	public IStatus getStatus();
	public boolean isAtomicCommit();
	public void setSkipFailure(boolean skip);
	public boolean isSkipFailure();
}
