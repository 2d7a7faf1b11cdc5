// Stand-in for the repository client library: answers a repository's questions for credentials of any kind.
package com.ibm.team.repository.client;

public interface ILoginHandler2 {
	/** @return the credentials, or null to give up */
	ILoginInfo2 challenge(ITeamRepository repository);
}
