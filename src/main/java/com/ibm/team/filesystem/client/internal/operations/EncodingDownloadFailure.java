/*
 * Adapts a DeferredInformation record to the encoding download failure interface, so that a caller
 * can inspect and redirect a deferred download that had an encoding problem. Reads pass straight
 * through to the wrapped record. Both setters write the caller's choice back into that record, so
 * the record carries the chosen direction forward.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.load.DeferredInformation;
import com.ibm.team.filesystem.client.operations.IEncodingDownloadFailure;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.IStatus;

/**
 * Download failure concerning encoding issues
 */
public class EncodingDownloadFailure implements IEncodingDownloadFailure {

    /**
     * Shared with whoever created this failure; every setter mutates this record instead of
     * keeping its own state.
     */
    private DeferredInformation deferredInformation;
    private IStatus status;

    public EncodingDownloadFailure(DeferredInformation deferredUpdateInformation) {
        this.deferredInformation = deferredUpdateInformation;
        this.status = null;
    }

    @Override
    public String getEncoding() {
        return deferredInformation.getEncoding();
    }

    @Override
    public IShareable getShareable() {
        return deferredInformation.getShareable();
    }

    @Override
    public boolean hasDirection() {
        return deferredInformation.hasAlternateDownloadDirection();
    }

    @Override
    public void setAlternativeEncoding(String alternativeEncoding) {
        if (alternativeEncoding == null)
            throw new IllegalArgumentException("alternativeEncoding cannot be null"); //$NON-NLS-1$
        // Only names the running JVM can resolve are stored; an unknown name raises
        // UnsupportedCharsetException and leaves the record unchanged.
        if (Charset.isSupported(alternativeEncoding)) {
            deferredInformation.setAlternateEncoding(alternativeEncoding);
        } else {
            throw new UnsupportedCharsetException(alternativeEncoding);
        }
    }

    @Override
    public void setIgnoreEncoding(boolean ignoreEncoding) {
        // Ignoring is recorded as the NONE line delimiter in the record's alternative line
        // delimiter slot; passing false clears that slot back to null.
        if (ignoreEncoding)
            deferredInformation.setAlternativeLineDelimiter(FileLineDelimiter.LINE_DELIMITER_NONE);
        else
            deferredInformation.setAlternativeLineDelimiter(null);
    }

    public IStatus getStatus() {
        return status;
    }

    public DeferredInformation getDeferredUpdateInformation() {
        return deferredInformation;
    }
}
