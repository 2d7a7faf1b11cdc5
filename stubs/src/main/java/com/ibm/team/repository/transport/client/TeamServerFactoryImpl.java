// Stand-in for the repository transport library: checks the URLs of repositories.
package com.ibm.team.repository.transport.client;

import java.net.URI;
import java.net.URISyntaxException;

public class TeamServerFactoryImpl {
	public static final TeamServerFactoryImpl INSTANCE = new TeamServerFactoryImpl();

	/** The results of {@link #validateURL(String)}. */
	public static final int VALID = 0, MALFORMED = 1, NOT_HTTP = 2, NO_HOST = 3;

	/** @return {@link #VALID}, or why the URL cannot name a repository */
	public int validateURL(String url) {
		if (url == null) {
			return MALFORMED;
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return MALFORMED;
		}
		if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$ //$NON-NLS-2$
			return NOT_HTTP;
		}
		return uri.getHost() == null ? NO_HOST : VALID;
	}
}
