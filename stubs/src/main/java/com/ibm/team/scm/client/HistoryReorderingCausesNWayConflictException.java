// Stand-in for the source-control client library: thrown when reordering a history for an accept would make an n-way conflict.
package com.ibm.team.scm.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class HistoryReorderingCausesNWayConflictException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	private final transient Object data;

	public HistoryReorderingCausesNWayConflictException(String message, Object data) {
		super(message);
		this.data = data;
	}

	/** @return what the conflict is in, such as the component */
	public Object getData() {
		return data;
	}
}
