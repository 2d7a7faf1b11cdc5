package com.ibm.team.filesystem.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** Headless proxies: the JDK's default authenticator answers a proxy's challenge from the proxy data given. */
public class FileSystemCoreProxyTest {
	/**
	 * This is captured when the test object is made, before the test can replace the default. The
	 * After method puts it back so other tests see the JDK default.
	 */
	private final Authenticator before = Authenticator.getDefault();

	@After
	public void restoreTheDefaultAuthenticator() {
		Authenticator.setDefault(before);
	}

	/** Asks the default authenticator as the JDK does on a challenge; no connection is made. */
	private static PasswordAuthentication ask(String proxyHost, int port, String url, RequestorType type) throws Exception {
		// Only the host, port, URL and requestor type vary. The scheme, prompt and protocol are
		// fixed, and no address is given.
		return Authenticator.requestPasswordAuthentication(proxyHost, null, port, "http", "proxy", "basic", new URL(url), type);
	}

	@Test
	public void theAuthenticatorAnswersTheProxyOfTheRepository() throws Exception {
		// Proxies are enabled before any proxy data is added.
		FileSystemCore.enableHeadlessProxies();
		FileSystemCore.addProxyData("https://repo.example:9443/ccm", "proxy.example", 8080, "user", "secret");
		// The request URL lies under the repository URL given above, so the data added for that
		// repository applies to it.
		PasswordAuthentication answer = ask("proxy.example", 8080, "https://repo.example:9443/ccm/service", RequestorType.PROXY);
		assertEquals("user", answer.getUserName());
		assertArrayEquals("secret".toCharArray(), answer.getPassword());
		// not the server itself, another port of the proxy, nor the proxy on the way to another host
		assertNull(ask("proxy.example", 8080, "https://repo.example:9443/ccm/service", RequestorType.SERVER));
		assertNull(ask("proxy.example", 3128, "https://repo.example:9443/ccm/service", RequestorType.PROXY));
		assertNull(ask("proxy.example", 8080, "https://other.example/", RequestorType.PROXY));
	}
}
