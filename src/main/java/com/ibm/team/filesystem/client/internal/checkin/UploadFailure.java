/*
 * Records the failed upload of one shareable: the shareable, the upload handler, the root cause
 * and a skip flag. getStatus builds a generic error status from the shareable's path and the root
 * cause. Skipping is refused while the handler requires an atomic commit.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IUploadFailure;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IStatus;

public class UploadFailure implements IUploadFailure {

	private IShareable shareable;
	private Throwable rootCause;
	private UploadHandler uploadHandler;
	/**
	 * Starts false and changes only through setSkipFailure.
	 */
	private boolean skipFailure;
	
	/**
	 * 
	 * @param shareable
	 *            shareable this is generated for
	 * @param uploadHandler
	 *            used to manipulate the action of this failure
	 * @param rootCause
	 *            underlying cause of the upload failure
	 */
	public UploadFailure(IShareable shareable,
			UploadHandler uploadHandler, Throwable rootCause) {
		this.shareable = shareable;
		this.uploadHandler = uploadHandler;
		this.rootCause = rootCause;
		this.skipFailure = false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#getShareable()
	 */
	public IShareable getShareable() {
		return shareable;
	}

	protected Throwable getRootCause() {
		return rootCause;
	}

	public UploadHandler getUploadHandler() {
		return uploadHandler;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#getStatus()
	 */
	public IStatus getStatus() {
			// Builds a new status on every call, with no caching.
			return FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
					NLS.bind(
							Messages.NewCheckInOperation_15,
							shareable.getLocalPath().toString()), rootCause);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#isAtomicCommit()
	 */
	public final boolean isAtomicCommit() {
		// Reads the handler on every call, so the answer follows the handler's current setting.
		return uploadHandler.isAtomicCommitRequired();
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#setSkipFailure
	 */
	public final void setSkipFailure(boolean skipUploadFailure) {
		// Only a request to skip is rejected under an atomic commit. Clearing the flag is always
		// allowed, and being final keeps subclasses from bypassing this check.
		if (isAtomicCommit() && skipUploadFailure)
			throw new IllegalStateException("Can't skip failures if commit is atomic"); //$NON-NLS-1$
		skipFailure = skipUploadFailure;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#isSkipFailure
	 */
	public boolean isSkipFailure() {
		// EncodingUploadFailure.hasDirection counts a true value as a direction already given.
		return skipFailure;
	}
}
