// Stand-in for the repository common library: text whose line delimiters are not all alike.
package com.ibm.team.repository.common.utils;

public class ContentLineDelimiterError extends Error {
	private static final long serialVersionUID = 1L;

	public ContentLineDelimiterError(String message) {
		super(message);
	}
}
