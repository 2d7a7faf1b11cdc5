// Stand-in for the repository client library: the coding of bytes as text (base64url, without padding) used for hashes.
package com.ibm.team.internal.repository.rcp.util;

public class StringCoder {
	/** @return true if the text is bytes coded as base64url without padding */
	public static boolean isValidCode(String code) {
		if (code.length() % 4 == 1) {
			return false;
		}
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_')) {
				return false;
			}
		}
		return true;
	}
}
