// Stand-in for the repository client library: the entry point to the repositories.
package com.ibm.team.repository.client;

import com.ibm.team.repository.client.internal.TeamRepositoryService;

public final class TeamPlatform {
	private static final ITeamRepositoryService SERVICE = new TeamRepositoryService();

	private TeamPlatform() {
	}

	public static ITeamRepositoryService getTeamRepositoryService() {
		return SERVICE;
	}
}
