// Stand-in for the source-control common library: thrown when an operation needs change sets that are still active.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ActiveChangeSetsException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ActiveChangeSetsException(String message) {
		super(message);
	}
}
