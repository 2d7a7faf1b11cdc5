// Stand-in for the source-control common library: another repository and the token it lets this one in with.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;

public class RemoteRepoDescriptor implements IRepositoryDescriptor {
	private final UUID repositoryId;
	private final String repositoryURI;
	private final AuthToken authToken;

	public RemoteRepoDescriptor(UUID repositoryId, String repositoryURI, String authToken) {
		this.repositoryId = repositoryId;
		this.repositoryURI = repositoryURI;
		this.authToken = new AuthToken(authToken);
	}

	public UUID getRepositoryId() {
		return repositoryId;
	}

	public String getRepositoryURI() {
		return repositoryURI;
	}

	public AuthToken getAuthToken() {
		return authToken;
	}

	/** A token the remote repository accepts. */
	public static final class AuthToken {
		private final String truth;

		AuthToken(String truth) {
			this.truth = truth;
		}

		/** @return the token's text */
		public String getTruth() {
			return truth;
		}
	}
}
