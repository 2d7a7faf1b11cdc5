// Stand-in for the repository client library: what a client library gets from its repository.
package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IClientLibraryContext {
	ITeamRepository teamRepository();

	/** @return the repository's implementation of the service interface, or null if it has none */
	Object getServiceInterface(@SuppressWarnings("rawtypes") Class service);

	/** Runs a call of a service; a canceled monitor stops it before it starts. */
	<T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException;

	public interface IServiceRunnable<T> {
		T run(IProgressMonitor monitor) throws TeamRepositoryException;
	}
}
