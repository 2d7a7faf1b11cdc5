// Stand-in for the repository common library: how the lines of text content end.
package com.ibm.team.repository.common;

public enum LineDelimiter {
	/** Not line-based text: stored byte for byte. */
	LINE_DELIMITER_NONE(null),
	LINE_DELIMITER_LF("\n"), //$NON-NLS-1$
	LINE_DELIMITER_CRLF("\r\n"), //$NON-NLS-1$
	LINE_DELIMITER_CR("\r"), //$NON-NLS-1$
	/** The delimiter of the platform reading the content. */
	LINE_DELIMITER_PLATFORM(null);

	private final String delimiter;

	LineDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/** @return LF, CRLF or CR: the delimiter of the running platform */
	public static LineDelimiter getPlatformDelimiter() {
		String separator = System.lineSeparator();
		return "\r\n".equals(separator) ? LINE_DELIMITER_CRLF : "\r".equals(separator) ? LINE_DELIMITER_CR : LINE_DELIMITER_LF; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
