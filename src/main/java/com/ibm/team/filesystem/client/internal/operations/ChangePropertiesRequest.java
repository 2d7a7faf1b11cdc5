/*
 * Holds one pending change to a file's properties, a new line delimiter, a new content type or
 * both, where null means that property is not being changed. Getters fall back to the file's
 * current values for properties not requested, and the force flag can only be set on a delimiter
 * request.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import org.eclipse.core.runtime.IProgressMonitor;

class ChangePropertiesRequest implements IChangePropertiesRequest {

    final Shareable shareableFile;
    /**
     * Null means the delimiter is unchanged; ChangeFilePropertiesOperation writes this field
     * directly when merging a later setter call.
     */
    FileLineDelimiter lineDelimiter;
    String contentType;
    private boolean forceLineDelimiterConversion;
    final ChangeFilePropertiesOperation operation;
    
    public ChangePropertiesRequest(ChangeFilePropertiesOperation operation, Shareable shareableFile, FileLineDelimiter lineDelimiter) {
        this.operation = operation;
        this.shareableFile = shareableFile;
        this.lineDelimiter = lineDelimiter;
        this.contentType = null;
        this.forceLineDelimiterConversion = false;
    }

    public ChangePropertiesRequest(ChangeFilePropertiesOperation operation, Shareable shareableFile, String contentType) {
        this.operation = operation;
        this.shareableFile = shareableFile;
        this.lineDelimiter = null;
        this.contentType = contentType;
        this.forceLineDelimiterConversion = false;
    }

	public IShareable getShareableToChange() {
        return shareableFile;
    }

    /**
     * Returns the requested delimiter, or otherwise reads the file's current delimiter through the
     * shareable.
     */
    public FileLineDelimiter getLineDelimiter(IProgressMonitor monitor) throws FileSystemClientException {
        if (isChangeLineDelimiterRequest())
            return this.lineDelimiter;
        else
            return this.shareableFile.getLineDelimiter(monitor);
    }

    public String getContentType(IProgressMonitor monitor) throws FileSystemClientException {
        if (isChangeContentTypeRequest())
            return this.contentType;
        else
            return this.shareableFile.getContentType(monitor);
    }


    public boolean isChangeLineDelimiterRequest() {
        if (this.lineDelimiter != null)
            return true;
        return false;
        
    }

    public boolean isChangeContentTypeRequest() {
        if (this.contentType != null)
            return true;
        return false;
    }

    /**
     * Throws IllegalStateException unless a delimiter was requested; when set, convert uses the
     * non-verifying converter and skips the consistency check.
     */
    public void setForceLineDelimiterConversion(boolean flag) {
        if (isChangeLineDelimiterRequest() == false)
            throw new IllegalStateException();
        this.forceLineDelimiterConversion = flag;
    }

    public boolean isForceLineDelimiterChange() {
        return this.forceLineDelimiterConversion;
    }

}
