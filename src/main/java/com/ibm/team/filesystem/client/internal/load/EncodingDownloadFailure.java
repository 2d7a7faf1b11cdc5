/*
 * Presents one deferred download whose encoding needs a decision through IEncodingDownloadFailure,
 * forwarding every read and write to the wrapped DeferredInformation. Choices made here become the
 * overrides that DeferredInformation later reports through getEncoding, isLineDelimiterIgnored and
 * hasAlternateDownloadDirection.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.IEncodingDownloadFailure;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.IStatus;

public class EncodingDownloadFailure implements IEncodingDownloadFailure {

    private DeferredInformation deferredInformation;
    private IStatus status;

    public EncodingDownloadFailure(DeferredInformation deferredUpdateInformation){
        this.deferredInformation = deferredUpdateInformation;
        status = null;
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
        // Null is rejected and unsupported charset names throw before anything is stored, so the
        // override is only ever a name the running JVM supports.
        if (alternativeEncoding == null)
            throw new IllegalArgumentException("alternativeEncoding cannot be null"); //$NON-NLS-1$

        if (Charset.isSupported(alternativeEncoding))
            deferredInformation.setAlternateEncoding(alternativeEncoding);
        else
            throw new UnsupportedCharsetException(alternativeEncoding);
    }

    @Override
    public void setIgnoreEncoding(boolean useNone) {
        // true sets the delimiter override to none, which isLineDelimiterIgnored then reports;
        // false clears the override so the content's own delimiter applies again.
        if (useNone)
            deferredInformation.setAlternativeLineDelimiter(FileLineDelimiter.LINE_DELIMITER_NONE);
        else
            deferredInformation.setAlternativeLineDelimiter(null);
    }

    @Override
    public IStatus getStatus() {
        return status;
    }

    public DeferredInformation getDeferredUpdateInformation(){
        return deferredInformation;
    }
}
