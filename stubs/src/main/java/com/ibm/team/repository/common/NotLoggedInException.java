// Stand-in for the repository common library: an operation needing a logged-in repository.
package com.ibm.team.repository.common;

public class NotLoggedInException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public NotLoggedInException() {
	}

	public NotLoggedInException(String message) {
		super(message);
	}
}
