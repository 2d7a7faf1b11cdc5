// Stand-in for the repository client library: a saved password that could not be read.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class SavedPasswordNotObtainedException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;
}
