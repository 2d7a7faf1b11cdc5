/*
 * Holds a fixed proxy user name and password, returned by the getters exactly as they were passed
 * to the constructor.
 */
package com.ibm.team.filesystem.client.internal;

public class AuthenticationDetails {

	private final String proxyUserName;
	private final String proxyPassword;

	public AuthenticationDetails(String proxyUserName, String proxyPassword) {
		this.proxyUserName = proxyUserName;
		this.proxyPassword = proxyPassword;
	}

	public String getUser() {
		return proxyUserName;
	}

	public String getPassword() {
		return proxyPassword;
	}

}
