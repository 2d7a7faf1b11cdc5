package com.ibm.team.filesystem.client.internal;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers proxy authentication requests in a headless environment from the proxy data it is
 * given. It installs itself as the default authenticator when made.
 */
public class ProxyAuthenticator extends Authenticator {

	private static class ProxyData {
		final String url;
		final String host;
		final int port;
		final String userName;
		final String password;

		ProxyData(String url, String host, int port, String userName, String password) {
			this.url = url;
			this.host = host;
			this.port = port;
			this.userName = userName;
			this.password = password;
		}
	}

	private final List<ProxyData> proxies = new ArrayList<ProxyData>();

	public ProxyAuthenticator() {
		// Replaces the default authenticator for the whole JVM; the last instance made is the one
		// that answers.
		Authenticator.setDefault(this);
	}

	public synchronized void addProxyData(String url, String proxyHost, int proxyPort, String proxyUserName, String proxyPassword) {
		proxies.add(new ProxyData(url, proxyHost, proxyPort, proxyUserName, proxyPassword));
	}

	/**
	 * Only proxy requests are answered: the proxy must match by host and port, and when the
	 * request names the URL being reached, the data must have been given for that URL's host.
	 */
	@Override
	protected synchronized PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY)
			return null;
		URL target = getRequestingURL();
		for (ProxyData data : proxies) {
			// Entries without a user name never answer. Entries are tried in the order added, and
			// the first match wins.
			if (data.userName == null || data.port != getRequestingPort() || !data.host.equalsIgnoreCase(getRequestingHost()))
				continue;
			// The URL test is a substring check on the target host, and an entry without a URL
			// matches any target.
			if (target != null && data.url != null && !data.url.contains(target.getHost()))
				continue;
			// A null password is given as an empty one.
			return new PasswordAuthentication(data.userName, data.password == null ? new char[0] : data.password.toCharArray());
		}
		return null;
	}
}
