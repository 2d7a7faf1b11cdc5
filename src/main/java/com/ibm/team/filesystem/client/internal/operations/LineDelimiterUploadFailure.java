/*
 * Records an upload that failed over line delimiters. It holds the delimiter that was proposed and
 * lets the caller ask for delimiters to be forced consistent. The error status names the file and
 * the proposed delimiter.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IStatus;

/**
 * Upload failure concerning line delimiter issues
 */
public class LineDelimiterUploadFailure extends UploadFailure implements ILineDelimiterUploadFailure {

    private boolean forceConsistentDelimiters;
    private FileLineDelimiter proposedLineDelimiter;
    private IStatus status;

    public LineDelimiterUploadFailure(IShareable shareable, UploadHandler uploadHandler, FileLineDelimiter propsLineDelimiter, Throwable e) {
        super(shareable, uploadHandler, e);
        this.proposedLineDelimiter = propsLineDelimiter;
        // Forcing starts off and stays off until the caller sets it.
        this.forceConsistentDelimiters = false;
    }

    @Override
    public boolean isForceConsistentDelimiters() {
        return forceConsistentDelimiters;
    }

    @Override
    public void setForceConsistentDelimiters(boolean force) {
        this.forceConsistentDelimiters = force;
    }

    @Override
    public IStatus getStatus() {
        // Computed once from message 11, the local path, the proposed delimiter and the root
        // cause, then cached for later calls.
        if (status == null)
            status =
                    FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                            NLS.bind(Messages.NewCheckInOperation_11, getShareable().getLocalPath().toString(), new Object[] { proposedLineDelimiter }),
                            getRootCause());
        return status;

    }

    @Override
    public FileLineDelimiter getLineDelimiter() {
        return proposedLineDelimiter;
    }
}
