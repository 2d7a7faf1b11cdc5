// Stand-in for the repository transport library: REST requests sent with the JDK's HTTP connection.
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RawRestServiceClient implements ITeamRawRestServiceClient {
	public IRawRestClientConnection getConnection(URI uri) throws URISyntaxException {
		if (!uri.isAbsolute() || !uri.getScheme().startsWith("http")) { //$NON-NLS-1$
			throw new URISyntaxException(uri.toString(), "Not an HTTP URI"); //$NON-NLS-1$
		}
		Map<String, String> requestHeaders = new HashMap<>();
		return new IRawRestClientConnection() {
			public void addRequestHeader(String name, String value) {
				requestHeaders.put(name, value);
			}

			public Response doGet() throws TeamRepositoryException {
				return send("GET", null, 0, null); //$NON-NLS-1$
			}

			public Response doPost(InputStream content, long length, String encoding) throws TeamRepositoryException {
				return send("POST", content, length, encoding); //$NON-NLS-1$
			}

			public Response doPut(InputStream content, long length, String encoding) throws TeamRepositoryException {
				return send("PUT", content, length, encoding); //$NON-NLS-1$
			}

			private Response send(String method, InputStream content, long length, String encoding) throws TeamRepositoryException {
				try {
					HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
					connection.setRequestMethod(method);
					// Only the headers added on this connection are sent here, unlike the library,
					// whose requests also carry the logged-in repository's credentials.
					requestHeaders.forEach(connection::setRequestProperty);
					if (content != null) {
						connection.setDoOutput(true);
						connection.setFixedLengthStreamingMode(length);
						if (encoding != null && connection.getRequestProperty("Content-Type") == null) { //$NON-NLS-1$
							connection.setRequestProperty("Content-Type", "text/plain; charset=" + encoding); //$NON-NLS-1$ //$NON-NLS-2$
						}
						try (OutputStream out = connection.getOutputStream()) {
							content.transferTo(out);
						}
					}
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						throw new AuthenticationException(connection.getResponseMessage());
					}
					Map<String, String> headers = new HashMap<>();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						if (header.getKey() != null) {
							headers.put(header.getKey().toLowerCase(Locale.ENGLISH), String.join(", ", header.getValue())); //$NON-NLS-1$
						}
					}
					InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					return new Response(status, headers, body != null ? body : InputStream.nullInputStream());
				} catch (IOException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
			}
		};
	}
}
