// Stand-in for the repository client library: a connection to one repository.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITeamRepository {
	String getRepositoryURI();

	/** @return the repository's id, or null while unknown (not yet logged in nor set) */
	UUID getId();

	void setId(UUID id);

	String getName();

	/** @return the root URI under which the repository's resources are published */
	String publicUriRoot();

	/** @return the repository's root item, or null while not logged in */
	IRepositoryRoot root();

	void login(IProgressMonitor monitor) throws TeamRepositoryException;

	boolean loggedIn();

	/** @return the logged-in user, or null while not logged in */
	IContributor loggedInContributor();

	/** @return 0 while the connection works, otherwise the kind of failure (2: login failed) */
	int getErrorState();

	IItemManager itemManager();

	IStatistics statistics();

	/** @return the client library of that interface for this repository, or null if none is registered */
	Object getClientLibrary(@SuppressWarnings("rawtypes") Class library);

	ITeamRawRestServiceClient getRawRestServiceClient();

	void addLoginParticipant(ILoginParticipant participant);

	void removeLoginParticipant(ILoginParticipant participant);

	/** Answers the repository's questions for the user's credentials. */
	public interface ILoginHandler {
		/** @return the credentials, or null to give up */
		ILoginInfo challenge(ITeamRepository repository);

		public interface ILoginInfo {
			String getUserId();

			String getPassword();
		}
	}

	/** Told when the repository logs in or out. */
	public interface ILoginParticipant {
		void handleLogin(ITeamRepository repository) throws TeamRepositoryException;

		void handleLogout(ITeamRepository repository);
	}
}
