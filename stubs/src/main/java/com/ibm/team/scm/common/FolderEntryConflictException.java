// Stand-in for the source-control common library: thrown when a folder would hold two entries of one name.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class FolderEntryConflictException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public FolderEntryConflictException(String message) {
		super(message);
	}
}
