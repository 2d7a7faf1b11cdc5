// Stand-in for the repository common library: a save based on a state that is no longer current.
package com.ibm.team.repository.common;

public class StaleDataException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public StaleDataException() {
	}
}
