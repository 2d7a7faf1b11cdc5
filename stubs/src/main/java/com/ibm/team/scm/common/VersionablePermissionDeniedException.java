// Stand-in for the source-control common library: thrown when versionables may not be read.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionablePermissionDeniedException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
