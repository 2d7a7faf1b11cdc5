// Stand-in for the source-control common library: thrown when a change would leave versionables without a parent.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ProducesOrphansInConfigurationException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public ProducesOrphansInConfigurationException(String message) {
		super(message);
	}
}
