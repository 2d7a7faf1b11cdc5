// Stand-in for the file system common library: reads text content with its line delimiters made LF, failing on mixed delimiters.
package com.ibm.team.filesystem.common.util;

import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class VerifyConvertToLFInputStream extends LineDelimiterVerifier {
	public VerifyConvertToLFInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
		super(in, encoding, FileLineDelimiter.LINE_DELIMITER_LF, true);
	}
}
