// Stand-in for the source-control common library: thrown when an accept would take in a suspended change set.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class AcceptSuspendedChangeSetException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
