// Stand-in for the source-control client library: hands out the workspace manager of a repository.
package com.ibm.team.scm.client;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.scm.client.internal.WorkspaceManager;

public final class SCMPlatform {
	static {
		TeamRepository.register(IWorkspaceManager.class, WorkspaceManager::new);
	}

	private SCMPlatform() {
	}

	/** @return the repository's workspace manager, the same one on every call */
	public static IWorkspaceManager getWorkspaceManager(ITeamRepository repository) {
		return (IWorkspaceManager) repository.getClientLibrary(IWorkspaceManager.class);
	}
}
