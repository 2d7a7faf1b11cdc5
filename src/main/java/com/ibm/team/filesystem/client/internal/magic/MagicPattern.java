/*
 * Pairs a file-name pattern with the MIME type, line delimiter and encoding to report for names
 * that match it, plus a flag that marks built-in entries. The pattern is compiled into a
 * StringMatcher once, in the constructor. All state is public final and is set only there, so an
 * instance never changes after it is built.
 */
package com.ibm.team.filesystem.client.internal.magic;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;

public class MagicPattern {

	public final String pattern;
	public final StringMatcher matcher;
	public final String mimeType;
	public final FileLineDelimiter delim;
	public final String encoding;
	public final boolean isBuiltIn;
	
	/**
	 * This shorter form always marks the pattern as not built-in.
	 */
	public MagicPattern(String pattern, boolean ignoreCase, String mimeType, FileLineDelimiter delim, String encoding) {
		this(pattern, ignoreCase, mimeType, delim, encoding, false);
	}
	
	public MagicPattern(String pattern, boolean ignoreCase, String mimeType, FileLineDelimiter delim, String encoding, boolean isBuiltIn) {
		this.pattern = pattern;
		// The matcher is built from the pattern and the case mode at construction, so neither can
		// change later.
		this.matcher  = new StringMatcher(pattern, ignoreCase, false);
		this.mimeType = mimeType;
		this.delim = delim;
		this.encoding = encoding;
		this.isBuiltIn = isBuiltIn;
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return the delim
	 */
	public FileLineDelimiter getDelim() {
		return delim;
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @return the isBuiltIn
	 */
	public boolean isBuiltIn() {
		return isBuiltIn;
	}
	
	/**
	 * delim must be non-null here because its toString is called directly. The built-in marker is
	 * appended only when the flag is set, e.g. "(MagicPattern: *.txt; text/plain; ...; UTF-8;
	 * isBuiltIn)".
	 */
	public String toString(){
		return "(MagicPattern: " + pattern +"; " + mimeType + "; " + delim.toString() + "; " + encoding + (isBuiltIn ? "; isBuiltIn" : "") + ")" ;  //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}
}
