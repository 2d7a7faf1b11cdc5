/*
 * Records an upload that failed because of its text encoding, together with the direction the
 * caller picks for retrying it. The constructor captures the encoding that was used, the
 * predecessor's encoding and two cause flags. The caller may then choose an alternative charset or
 * ask to ignore the encoding. hasDirection reports whether any of those choices, or a skip from
 * the base class, gives the upload a way forward. The error status is built from the cause flags
 * on first request.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.repository.common.util.NLS;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.IStatus;

/**
 * Upload failure concerning encoding issues
 */
public class EncodingUploadFailure extends UploadFailure implements IEncodingUploadFailure {

    private boolean unknownEncoding;
    private boolean malformed;
    private String encodingUsed;
    private String predecessorEncoding;
    private String alternativeEncoding;
    private IStatus status;
    private boolean ignoreEncoding;

    public EncodingUploadFailure(IShareable shareable, String encoding, String predecessorEncoding, boolean unknownEncoding, boolean malformed,
            UploadHandler uploadHandler, Throwable e) {
        super(shareable, uploadHandler, e);
        this.unknownEncoding = unknownEncoding;
        this.malformed = malformed;
        this.encodingUsed = encoding;
        this.predecessorEncoding = predecessorEncoding;
        // Seeding the alternative with the encoding already used means the alternative clause of
        // hasDirection stays false until a different charset is chosen.
        this.alternativeEncoding = encoding;
        this.ignoreEncoding = false;
    }

    @Override
    public String getEncoding() {
        return encodingUsed;
    }

    @Override
    public String getOriginalEncoding() {
        return predecessorEncoding;
    }

    @Override
    public boolean isUnknownEncoding() {
        return unknownEncoding;
    }

    @Override
    public boolean isMalformedContent() {
        return malformed;
    }

    @Override
    public void setAlternativeEncoding(String alternativeEncoding) {
        if (alternativeEncoding == null)
            throw new IllegalArgumentException("alternativeEncoding cannot be null"); //$NON-NLS-1$
        // Only charsets the running JVM supports replace the current alternative; anything else
        // throws and keeps the previous choice.
        if (Charset.isSupported(alternativeEncoding)) {
            this.alternativeEncoding = alternativeEncoding;
        } else {
            throw new UnsupportedCharsetException(alternativeEncoding);
        }
    }

    @Override
    public String getAlternativeEncoding() {
        return alternativeEncoding;
    }

    @Override
    public boolean isIgnoreEncoding() {
        return ignoreEncoding;
    }

    @Override
    public void setIgnoreEncoding(boolean ignoreEncoding) {
        this.ignoreEncoding = ignoreEncoding;
    }

    @Override
    public IStatus getStatus() {
        // Built lazily and cached, so repeated calls return the same object; the unknown-encoding
        // flag selects message 12, otherwise message 13, each bound to the local path and the
        // encoding used.
        if (status == null) {
            if (unknownEncoding)
                status =
                        FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                NLS.bind(Messages.NewCheckInOperation_12, getShareable().getLocalPath().toString(), new Object[] { this.encodingUsed }),
                                getRootCause());
            else
                status =
                        FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                                NLS.bind(Messages.NewCheckInOperation_13, getShareable().getLocalPath().toString(), new Object[] { this.encodingUsed }),
                                getRootCause());
        }
        return status;
    }

    @Override
    public boolean hasDirection() {
        // For example, with UTF-8 used and ISO-8859-1 chosen as the alternative, the middle clause
        // is true; while the alternative still equals UTF-8, only the ignore flag or a skip can
        // make the result true.
        return this.ignoreEncoding || !(this.encodingUsed.equals(this.alternativeEncoding) || alternativeEncoding == null) || super.isSkipFailure();
    }
}
