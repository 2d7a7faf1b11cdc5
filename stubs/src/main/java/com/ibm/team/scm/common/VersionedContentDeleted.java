// Stand-in for the source-control common library: thrown when the content of a versionable state was deleted.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionedContentDeleted extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public VersionedContentDeleted(String message) {
		super(message);
	}
}
