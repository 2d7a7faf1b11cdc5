// Stand-in for the repository client library: unchecked failure of a disk-backed map or its heap.
package com.ibm.team.internal.repository.rcp.dbhm;

public class DBHMException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DBHMException(Throwable cause) {
		super(cause);
	}
}
