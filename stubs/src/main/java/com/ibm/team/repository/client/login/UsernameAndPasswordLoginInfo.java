// Stand-in for the repository client library: credentials made of a user name and a password.
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;

public class UsernameAndPasswordLoginInfo implements ILoginInfo2 {
	private final String username;
	private final String password;

	public UsernameAndPasswordLoginInfo(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	/** @throws SavedPasswordNotObtainedException if the password was to come from a store that could not give it */
	public String getPassword() throws SavedPasswordNotObtainedException {
		return password;
	}
}
