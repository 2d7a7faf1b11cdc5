// Stand-in for the repository common library: reads text as it is, checking its line delimiters are all alike.
package com.ibm.team.repository.common.utils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class VerifyLineDelimiterInputStream extends LineDelimiterVerifier {
	public VerifyLineDelimiterInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
		super(in, encoding, null, true);
	}
}
