package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IStatus;

/**
 * Reports that a file's line delimiters conflict with the delimiter its properties say to upload
 * with.
 */
public class LineDelimiterUploadFailure extends UploadFailure  implements ILineDelimiterUploadFailure {

	private FileLineDelimiter proposedLineDelimiter;
	private boolean forceConsistentDelimiters;
	private IStatus status;

	/**
	 * 
	 * @param shareable
	 *            shareable this is generated for
	 * @param uploadHandler
	 *            used to manipulate the action of this failure
	 * @param propsLineDelimiter
	 *            line delimiter that will be used to upload the file
	 * @param rootCause
	 *            underlying cause of the upload failure
	 */
	public LineDelimiterUploadFailure(IShareable shareable,
			UploadHandler uploadHandler, FileLineDelimiter propsLineDelimiter,
			Throwable rootCause) {
		super(shareable, uploadHandler, rootCause);
		this.proposedLineDelimiter = propsLineDelimiter;
		// Off by default, so consistent delimiters are only forced when the caller opts in.
		forceConsistentDelimiters = false;
	}
	
	public boolean isForceConsistentDelimiters() {
		return forceConsistentDelimiters;
	}

	public void setForceConsistentDelimiters(boolean forceConsistentDelimiters) {
		this.forceConsistentDelimiters = forceConsistentDelimiters;
	}
	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.checkin.UploadFailure#getStatus()
	 */
	@Override
	public IStatus getStatus() {
		// Built once and cached; the message names the file and the proposed delimiter.
		if (status == null) {
			status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(
					Messages.NewCheckInOperation_11,
					getShareable().getLocalPath().toString(),
					proposedLineDelimiter), getRootCause());
		}
		return status;
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure#getLineDelimiter()
	 */
	@Override
	public FileLineDelimiter getLineDelimiter() {
		return proposedLineDelimiter;
	}
	
}
