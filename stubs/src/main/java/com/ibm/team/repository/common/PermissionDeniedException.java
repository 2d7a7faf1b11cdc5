// Stand-in for the repository common library: an operation the user may not do.
package com.ibm.team.repository.common;

public class PermissionDeniedException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}
}
