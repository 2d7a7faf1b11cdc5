// Stand-in for the source-control common library: thrown when a change set to accept is already in the history.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ChangeSetAlreadyInHistoryException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
