package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IUploadFailure;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IStatus;

/**
 * An unspecialized upload failure. Used internally to implement specialized upload failures.
 */
public class UploadFailure implements IUploadFailure {

	private IShareable shareable;
	private Throwable rootCause;
	private UploadHandler uploadHandler;
	private boolean skipFailure;
	
	/**
	 * The skip flag always starts false, so a failure is reported unless a caller opts out with
	 * setSkipFailure.
	 */
	public UploadFailure(IShareable shareable, UploadHandler uploadHandler, Throwable e) {
		this.shareable = shareable;
		this.uploadHandler = uploadHandler;
		rootCause = e;
		skipFailure = false;
	}
	
	public IShareable getShareable() {
		return shareable;
	}
	
	protected Throwable getRootCause() {
		return rootCause;
	}

	public UploadHandler getUploadHandler() {
		return uploadHandler;
	}
	
	public IStatus getStatus() {
		// The message names the local path of the shareable and keeps rootCause as the status
		// exception, so the original error stays visible.
		return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.NewCheckInOperation_15, shareable.getLocalPath().toString()), rootCause);
	}

	public final boolean isAtomicCommit() {
		return uploadHandler.isAtomicCommitRequired();
	}

	/**
	 * If this upload failure was reported for an atomic commit then calling this
	 * method with a value of true will result in a runtime exception.
	 * @param skipUploadFailure
	 */
	public final void setSkipFailure(boolean skipUploadFailure) {
		// A failure can only be skipped when the handler does not require an atomic commit.
		// Clearing the flag with false is always allowed.
		if (isAtomicCommit() && skipUploadFailure) {
			throw new IllegalStateException("Can't skip failures if commit is atomic");
		}
		skipFailure = skipUploadFailure;
	}

	public boolean isSkipFailure() {
		return skipFailure;
	}
	
}
