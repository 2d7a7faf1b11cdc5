/*
 * Supplies resolvers that turn a repository URL and an optional UUID into a team repository by
 * calling RepositoryUtils, plus a default-repository hook that returns null unless an
 * implementation overrides it.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IRepositoryResolver {
	static IRepositoryResolver EXISTING_SHARED = new IRepositoryResolver() {

		@Override
		public ITeamRepository getRepoFor(String repoURL, UUID repoUUID) throws TeamRepositoryException {
			// A null UUID selects the URL-only lookup; otherwise both the UUID and the URL are
			// passed.
			return (repoUUID == null)
					? RepositoryUtils.getTeamRepository(repoURL, 4)
					: RepositoryUtils.getTeamRepository(repoUUID, repoURL, 4);
		}
	};

	/**
	 * Same lookup as EXISTING_SHARED, but passes 1 where the other two constants pass 4.
	 */
	static IRepositoryResolver UNSHARED = new IRepositoryResolver() {

		@Override
		public ITeamRepository getRepoFor(String repoURL, UUID repoUUID) throws TeamRepositoryException {
			return (repoUUID == null)
					? RepositoryUtils.getTeamRepository(repoURL, 1)
					: RepositoryUtils.getTeamRepository(repoUUID, repoURL, 1);
		}
	};

	/**
	 * Makes exactly the same calls as EXISTING_SHARED.
	 */
	static IRepositoryResolver DEFAULT = new IRepositoryResolver() {

		@Override
		public ITeamRepository getRepoFor(String repoURL, UUID repoUUID) throws TeamRepositoryException {
			return (repoUUID == null)
					? RepositoryUtils.getTeamRepository(repoURL, 4)
					: RepositoryUtils.getTeamRepository(repoUUID, repoURL, 4);
		}
	};

	ITeamRepository getRepoFor(String repoURL, UUID repoId) throws TeamRepositoryException;

	/**
	 * None of the three constants above override this, so all of them return null.
	 */
	default ITeamRepository getDefaultRepository() {
		return null;
	}

}
