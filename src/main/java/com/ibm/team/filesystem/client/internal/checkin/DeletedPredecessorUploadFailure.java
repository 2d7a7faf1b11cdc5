package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IStatus;

/**
 * Upload failure reported as a warning, not an error, when the predecessor's content was deleted;
 * the caller can choose to upload anyway.
 */
public class DeletedPredecessorUploadFailure extends UploadFailure {

	private IStatus status;

	/**
	 * 
	 * @param shareable
	 *            shareable this is generated for
	 * @param uploadHandler
	 *            used to manipulate the action of this failure
	 * @param rootCause
	 *            underlying cause of the upload failure
	 */
	public DeletedPredecessorUploadFailure(IShareable shareable,
			UploadHandler uploadHandler, Throwable rootCause) {
		super(shareable, uploadHandler, rootCause);
	}

	@Override
	public IStatus getStatus() {
		// The status is built once and cached, so later changes to the shareable's path are not
		// reflected.
		if (status == null) {
			status = FileSystemStatusUtil.getStatusFor(IStatus.WARNING,
					NLS.bind(
							Messages.DeletedPredecessorUploadFailure_0,
							getShareable().getLocalPath().toString()), getRootCause());
		}
		return status;
	}
	
	/**
	 * Allow upload of previously deleted predeccessor verisons.
	 */
	public void allowUploadWithDeletedPredecessorContent() {
		// This only sets a flag on the shared handler, so it affects every upload that handler
		// drives, not just this shareable.
		getUploadHandler().allowUploadWithDeletedPredecessorContent(true);
	}

}
