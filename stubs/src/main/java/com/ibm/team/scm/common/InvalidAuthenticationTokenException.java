// Stand-in for the source-control common library: thrown when another repository refuses the token it is called with.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class InvalidAuthenticationTokenException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
