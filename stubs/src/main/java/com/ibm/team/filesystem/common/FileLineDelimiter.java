// Stand-in for the file system common library: the line delimiter setting of file content, with its stored value.
package com.ibm.team.filesystem.common;

public enum FileLineDelimiter {
	LINE_DELIMITER_NONE("none"), LINE_DELIMITER_LF("lf"), LINE_DELIMITER_CRLF("crlf"), LINE_DELIMITER_CR("cr"), LINE_DELIMITER_PLATFORM("platform"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final String query;

	private FileLineDelimiter(String query) {
		this.query = query;
	}

	/** @return the value kept in metadata files; {@link #getLineDelimiter(int)} turns it back */
	public int dbValue() {
		return ordinal();
	}

	/** @return the delimiter stored as that value, or null if the value names none */
	public static FileLineDelimiter getLineDelimiter(int dbValue) {
		FileLineDelimiter[] all = values();
		return dbValue >= 0 && dbValue < all.length ? all[dbValue] : null;
	}

	/** @return LF, CRLF or CR: the delimiter of the platform this runs on */
	public static FileLineDelimiter getPlatformDelimiter() {
		String separator = System.lineSeparator();
		return "\r\n".equals(separator) ? LINE_DELIMITER_CRLF : "\r".equals(separator) ? LINE_DELIMITER_CR : LINE_DELIMITER_LF; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the value of the line delimiter parameter of a content upload */
	public String asQuery() {
		return query;
	}

	/** @return the name the REST layer gives it: lf, crlf, cr, platform or none */
	@Override
	public String toString() {
		return query;
	}
}
