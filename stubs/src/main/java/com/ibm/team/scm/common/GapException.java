// Stand-in for the source-control common library: thrown when change sets to accept leave out change sets they depend on.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class GapException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public GapException(String message) {
		super(message);
	}
}
