// Stand-in for the source-control common library: thrown when this Java has no digest for content hashes.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ContentHashAlgorithmException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ContentHashAlgorithmException(Throwable cause) {
		super(cause);
	}
}
