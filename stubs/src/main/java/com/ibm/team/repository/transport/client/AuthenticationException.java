// Stand-in for the repository transport library: a server that asks for credentials.
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class AuthenticationException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
