package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.repository.common.util.NLS;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.IStatus;

/**
 * Records an encoding problem for one shareable and the caller's choice to switch encoding, ignore
 * the problem or skip the file.
 */
public class EncodingUploadFailure extends UploadFailure implements IEncodingUploadFailure {

	private String encodingUsed;
	private String alternativeEncoding;
	private String predecessorEncoding;
	private boolean unknownEncoding;
	private boolean malformed;
	private IStatus status;
	private boolean ignoreEncoding;

	/**
	 * 
	 * @param shareable
	 *            shareable this is generated for
	 * @param encoding
	 *            encoding that was used
	 * @param predecessorEncoding
	 *            encoding used by the predecessor
	 * @param unknownEncoding
	 *            encoding is not supported by the virtual machine
	 * @param malformed
	 *            content does not match the encoding
	 * @param uploadHandler
	 *            used to manipulate the action of this failure
	 * @param rootCause
	 *            underlying cause of the upload failure
	 */
	public EncodingUploadFailure(IShareable shareable, String encoding, String predecessorEncoding, boolean unknownEncoding,
			boolean malformed, UploadHandler uploadHandler, Throwable rootCause) {
		super(shareable, uploadHandler, rootCause);
		this.unknownEncoding = unknownEncoding;
		this.malformed = malformed;
		this.encodingUsed = encoding;
		this.predecessorEncoding = predecessorEncoding;
		// The alternative starts equal to the used encoding, so hasDirection() stays false until
		// the caller picks a different one.
		this.alternativeEncoding = encoding;
		this.ignoreEncoding = false;
	}


	/**
	 * Returns the encoding that was used
	 */
	public String getEncoding() {
		return encodingUsed;
	}

	public String getOriginalEncoding() {
		return predecessorEncoding;
	}

	/**
	 * Returns true if the encoding was unknown
	 */
	public boolean isUnknownEncoding() {
		return unknownEncoding;
	}

	/**
	 * Returns true if the content was malformed
	 */
	public boolean isMalformedContent() {
		return malformed;
	}

	/**
	 * Set the encoding to use for an upload
	 */
	public void setAlternativeEncoding(String alternativeEncoding) {
		if (alternativeEncoding == null)
			throw new IllegalArgumentException("alternativeEncoding cannot be null"); //$NON-NLS-1$

		// An unsupported name is rejected here, so a stored alternative is always a charset this
		// JVM can encode.
		if (Charset.isSupported(alternativeEncoding)) {
			this.alternativeEncoding = alternativeEncoding;
		} else {
			throw new UnsupportedCharsetException(alternativeEncoding);
		}
	}
	
	/**
	 * return the encoding to be used for the file
	 * if set to null or the same as getEncoding(), no warning is generated
	 * @return
	 */
	public String getAlternativeEncoding() {
		return alternativeEncoding;
	}
	
	public boolean isIgnoreEncoding() {
		return ignoreEncoding;
	}

	public void setIgnoreEncoding(boolean ignoreEncoding) {
		this.ignoreEncoding = ignoreEncoding;
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.checkin.UploadFailure#getStatus()
	 */
	@Override
	public IStatus getStatus() {
		// Built once and cached; the message depends on whether the JVM lacks the charset or the
		// content did not match it.
		if (status == null) {
			if (unknownEncoding)
				status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(
								Messages.NewCheckInOperation_12,
								getShareable().getLocalPath().toString(), encodingUsed), getRootCause());
			else
				status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						NLS.bind(
								Messages.NewCheckInOperation_13,
								getShareable().getLocalPath().toString(), encodingUsed), getRootCause());				
		}
		return status;
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.operations.IUploadFailure#hasDirection()
	 */
	@Override
	public boolean hasDirection() {
		// A direction exists if encoding is ignored, a different alternative was chosen, or the
		// failure is skipped. encodingUsed must be non-null or this throws.
		if ((ignoreEncoding || (!encodingUsed.equals(alternativeEncoding) && alternativeEncoding != null)) || super.isSkipFailure())
			return true;
		return false;
	}

}
