// Stand-in for the repository client library: a heap file whose trailer or free-block tree cannot be read.
package com.ibm.team.internal.repository.rcp.dbhm;

import java.io.IOException;

public class BadHeapException extends IOException {
	private static final long serialVersionUID = 1L;

	public BadHeapException(String message) {
		super(message);
	}
}
