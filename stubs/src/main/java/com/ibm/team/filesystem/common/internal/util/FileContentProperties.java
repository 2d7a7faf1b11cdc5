// Stand-in for the file system common library: the encoding and line delimiter of file content moved to or from the repository.
package com.ibm.team.filesystem.common.internal.util;

import com.ibm.team.filesystem.common.FileLineDelimiter;

public class FileContentProperties {
	public final String encoding;
	public final FileLineDelimiter lineDelimiter;
	private long lineDelimiterCount = -1;

	public FileContentProperties(String encoding, FileLineDelimiter lineDelimiter) {
		this.encoding = encoding;
		this.lineDelimiter = lineDelimiter;
	}

	/** @return the delimiters counted in the content stored, or -1 while not counted */
	public long getLineDelimiterCount() {
		return lineDelimiterCount;
	}

	public void setLineDelimiterCount(long lineDelimiterCount) {
		this.lineDelimiterCount = lineDelimiterCount;
	}

	/**
	 * @throws IllegalStateException
	 *             if the content cannot be stored with these properties: a delimiter must be given,
	 *             and converted content needs its encoding
	 */
	public void validateForStore() {
		if (lineDelimiter == null || lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE && (encoding == null || encoding.trim().isEmpty())) {
			throw new IllegalStateException();
		}
	}
}
