// Stand-in for the repository client library: keeps one in-memory repository per URI and tells listeners of new ones.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TeamRepositoryService implements ITeamRepositoryService {
	private final Map<String, TeamRepository> repositories = new LinkedHashMap<>();
	private final List<IRepositoryServiceListener> listeners = new CopyOnWriteArrayList<>();

	public ITeamRepository getTeamRepository(String repositoryURI) {
		return getTeamRepository(repositoryURI, 0);
	}

	/**
	 * This stub ignores flags, so a URI always yields its one shared repository, whereas the
	 * library's UNSHARED flag gives a separate, unshared one.
	 */
	public ITeamRepository getTeamRepository(String repositoryURI, int flags) {
		TeamRepository repository;
		synchronized (repositories) {
			repository = repositories.get(repositoryURI);
			if (repository != null) {
				return repository;
			}
			repository = new TeamRepository(repositoryURI);
			repositories.put(repositoryURI, repository);
		}
		for (IRepositoryServiceListener listener : listeners) {
			listener.addedRepository(repository);
		}
		return repository;
	}

	public ITeamRepository[] getTeamRepositories() {
		synchronized (repositories) {
			return repositories.values().toArray(new ITeamRepository[repositories.size()]);
		}
	}

	public void addRepositoryServiceListener(IRepositoryServiceListener listener) {
		listeners.add(listener);
	}

	public void removeRepositoryServiceListener(IRepositoryServiceListener listener) {
		listeners.remove(listener);
	}
}
