// Stand-in for the repository transport library: plain REST requests to resources of a server.
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public interface ITeamRawRestServiceClient {
	/** @throws URISyntaxException if the URI cannot name a resource of a server */
	IRawRestClientConnection getConnection(URI uri) throws URISyntaxException;

	public interface IRawRestClientConnection {
		void addRequestHeader(String name, String value);

		/** @throws AuthenticationException if the server asks for credentials */
		Response doGet() throws TeamRepositoryException;

		Response doPost(InputStream content, long length, String encoding) throws TeamRepositoryException;

		Response doPut(InputStream content, long length, String encoding) throws TeamRepositoryException;

		/** The answer of the server: its status, headers and body. */
		public static class Response {
			private final int statusCode;
			private final Map<String, String> headers;
			private final InputStream responseStream;

			/** @param headers by lower-case name */
			public Response(int statusCode, Map<String, String> headers, InputStream responseStream) {
				this.statusCode = statusCode;
				this.headers = headers;
				this.responseStream = responseStream;
			}

			public int getStatusCode() {
				return statusCode;
			}

			/** @return the value of the header, whatever the case of its name, or null */
			public String getResponseHeader(String name) {
				return headers.get(name.toLowerCase(java.util.Locale.ENGLISH));
			}

			public InputStream getResponseStream() {
				return responseStream;
			}
		}
	}
}
