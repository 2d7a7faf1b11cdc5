// Stand-in for the repository common library: stored content and its properties.
package com.ibm.team.repository.common;

public interface IContent {
	/** @return the id of the stored bytes */
	UUID getContentId();

	String getContentType();

	/** @return the encoding of text content, or null */
	String getCharacterEncoding();

	LineDelimiter getLineDelimiter();

	/** @return the number of stored bytes */
	long getContentLength();

	/** @return the checksum of the stored bytes (see {@link com.ibm.team.repository.common.utils.HashComputingInputStream}) */
	long getChecksum();

	/** @return the content the stored bytes were based on, or null */
	UUID getDeltaPredecessor();

	long getLineDelimiterCount();

	/** @return the length of the content once its line delimiters are converted for this platform */
	long getEstimatedConvertedLength();
}
