// Stand-in for the repository common library: constants of HTTP requests.
package com.ibm.team.repository.common.transport;

public class HttpUtil {
	/** The character encodings of request and response bodies, named as Java knows them. */
	public enum CharsetEncoding {
		UTF8
	}
}
