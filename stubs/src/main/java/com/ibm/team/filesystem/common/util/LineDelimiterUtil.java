// Stand-in for the file system common library: converters of line delimiters in text content.
package com.ibm.team.filesystem.common.util;

import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class LineDelimiterUtil {
	/**
	 * @return a reader giving every delimiter of the content out as the given one (PLATFORM: the
	 *         platform's), whether or not the content mixes delimiters
	 */
	public static LineDelimiterVerifier getNonVerifyingLineDelimiterConverter(InputStream in, String encoding, FileLineDelimiter delimiter) throws UnsupportedEncodingException {
		return new LineDelimiterVerifier(in, encoding, delimiter, false);
	}
}
