// Stand-in for the source-control client library: the descriptor (id, URI, access token) of a repository as another repository sees it.
package com.ibm.team.scm.client.internal;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

public final class RemoteRepoDescriptorUtils {
	private static final Map<ITeamRepository, RemoteRepoDescriptor> CACHE = new WeakHashMap<>();

	private RemoteRepoDescriptorUtils() {
	}

	/** @return the descriptor of the repository, with a token it issued; kept until reset */
	public static RemoteRepoDescriptor getRemoteDescriptor(ITeamRepository repository, IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (CACHE) {
			RemoteRepoDescriptor descriptor = CACHE.get(repository);
			if (descriptor == null) {
				descriptor = new RemoteRepoDescriptor(repository.getId(), repository.getRepositoryURI(), ScmServer.of(repository).issueToken());
				CACHE.put(repository, descriptor);
			}
			return descriptor;
		}
	}

	/** Forgets the descriptor of the repository, so that the next one has a new token. */
	public static void resetRemoteDescriptor(ITeamRepository repository) {
		synchronized (CACHE) {
			CACHE.remove(repository);
		}
	}
}
