// Stand-in for the source-control common library: thrown when a component is not in the workspace or baseline.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ComponentNotInWorkspaceException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ComponentNotInWorkspaceException(String message) {
		super(message);
	}
}
