// Stand-in for the repository client library: the known repositories, one per URI.
package com.ibm.team.repository.client;

public interface ITeamRepositoryService {
	/** @return the repository of the URI, made and added on the first call */
	ITeamRepository getTeamRepository(String repositoryURI);

	/** @param flags accepted for the callers' sake; every call for a URI gets its one repository */
	ITeamRepository getTeamRepository(String repositoryURI, int flags);

	ITeamRepository[] getTeamRepositories();

	void addRepositoryServiceListener(IRepositoryServiceListener listener);

	void removeRepositoryServiceListener(IRepositoryServiceListener listener);

	public interface IRepositoryServiceListener {
		void addedRepository(ITeamRepository repository);

		void removedRepository(ITeamRepository repository);
	}
}
