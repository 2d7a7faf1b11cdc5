/*
 * A checked TeamRepositoryException subtype that carries only a message and adds no fields or
 * behaviour of its own.
 */
package com.ibm.team.filesystem.client.rest.exceptions;

import com.ibm.team.repository.common.TeamRepositoryException;

public class SandboxRegistrationException extends TeamRepositoryException {
	
	private static final long serialVersionUID = -29568996166955309L;

	public SandboxRegistrationException(String message) {
		super(message);
	}

}
