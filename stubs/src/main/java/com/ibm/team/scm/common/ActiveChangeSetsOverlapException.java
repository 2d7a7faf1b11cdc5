// Stand-in for the source-control common library: thrown when change sets being resumed overlap active ones.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ActiveChangeSetsOverlapException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
