// Stand-in for the repository common library: the implementation of stored content, keeping its properties.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.UUID;

import java.io.Serializable;

public class Content implements IContent, Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID contentId;
	private final String contentType;
	private final String characterEncoding;
	private final LineDelimiter lineDelimiter;
	private final long contentLength;
	private final long checksum;
	private final UUID deltaPredecessor;
	private final long lineDelimiterCount;

	public Content(UUID contentId, String contentType, String characterEncoding, LineDelimiter lineDelimiter, long contentLength, long checksum, UUID deltaPredecessor, long lineDelimiterCount) {
		this.contentId = contentId;
		this.contentType = contentType;
		this.characterEncoding = characterEncoding;
		this.lineDelimiter = lineDelimiter;
		this.contentLength = contentLength;
		this.checksum = checksum;
		this.deltaPredecessor = deltaPredecessor;
		this.lineDelimiterCount = lineDelimiterCount;
	}

	public UUID getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public LineDelimiter getLineDelimiter() {
		return lineDelimiter;
	}

	public long getContentLength() {
		return contentLength;
	}

	public long getChecksum() {
		return checksum;
	}

	public UUID getDeltaPredecessor() {
		return deltaPredecessor;
	}

	public long getLineDelimiterCount() {
		return lineDelimiterCount;
	}

	/**
	 * Content stored for the platform keeps LF; converted to a CRLF platform each line grows by a
	 * byte.
	 */
	public long getEstimatedConvertedLength() {
		if (lineDelimiter == LineDelimiter.LINE_DELIMITER_PLATFORM && LineDelimiter.getPlatformDelimiter() == LineDelimiter.LINE_DELIMITER_CRLF) {
			return contentLength + lineDelimiterCount;
		}
		return contentLength;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Content && contentId.equals(((Content) obj).contentId);
	}

	@Override
	public int hashCode() {
		return contentId.hashCode();
	}
}
