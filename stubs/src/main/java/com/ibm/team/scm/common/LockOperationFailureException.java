// Stand-in for the source-control common library: thrown when versionables can't be locked or unlocked.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class LockOperationFailureException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public LockOperationFailureException(String message) {
		super(message);
	}
}
