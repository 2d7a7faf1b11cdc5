// Stand-in for the source-control common library: thrown when a component has a current patch in the way.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class PatchInProgressException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public PatchInProgressException(String message) {
		super(message);
	}
}
