// Stand-in for the repository common library: reads text whose line delimiters are all alike, giving them out as LF.
package com.ibm.team.repository.common.utils;

import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class VerifyConvertToLFInputStream extends LineDelimiterVerifier {
	public VerifyConvertToLFInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
		super(in, encoding, FileLineDelimiter.LINE_DELIMITER_LF, true);
	}
}
