// Stand-in for the source-control client library: the context source-control client libraries work in, wrapping the repository's.
package com.ibm.team.scm.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ScmClientLibraryContext implements IClientLibraryContext {
	private final IClientLibraryContext context;

	public ScmClientLibraryContext(IClientLibraryContext context) {
		this.context = context;
	}

	public ITeamRepository teamRepository() {
		return context.teamRepository();
	}

	public Object getServiceInterface(@SuppressWarnings("rawtypes") Class service) {
		return context.getServiceInterface(service);
	}

	public <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		return context.callCancelableService(runnable, monitor);
	}
}
