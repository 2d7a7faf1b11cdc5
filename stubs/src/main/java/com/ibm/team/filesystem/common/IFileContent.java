// Stand-in for the file system common library: the content of a file state: its hash, length, encoding and line delimiters.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionedContent;

public interface IFileContent extends IVersionedContent {
	ContentHash getHash();

	/** @return the length of the bytes kept in the repository, before any delimiter conversion */
	long getRawLength();

	/**
	 * @return the length once loaded on this platform: content stored with the PLATFORM delimiter
	 *         grows by a character per line on a CRLF platform
	 */
	long getEstimatedConvertedLength();

	/** @return the encoding of text content, or null */
	String getCharacterEncoding();

	FileLineDelimiter getLineDelimiter();
}
