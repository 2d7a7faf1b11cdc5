// Stand-in for the repository client library: helpers about repositories.
package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.UUID;

public class RepositoryUtil {
	/** @return the id of the known repository of that URI, or null if none is known or it has no id yet */
	public static UUID getRepositoryId(String repositoryURI) {
		for (ITeamRepository repository : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
			if (repository.getRepositoryURI().equals(repositoryURI)) {
				return repository.getId();
			}
		}
		return null;
	}
}
