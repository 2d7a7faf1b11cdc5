// Stand-in for the source-control client library: supplies the bytes of content to upload, as often as they are read.
package com.ibm.team.scm.client.content;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractVersionedContentManagerInputStreamProvider {
	/** @param flags 0 for a plain read */
	public abstract InputStream getInputStream(int flags) throws IOException, TeamRepositoryException;

	/** @return the stream to read the content through, wrapping one from {@link #getInputStream(int)} */
	public abstract InputStream wrapInputStream(InputStream in) throws IOException, TeamRepositoryException;

	/** Called once the upload is done with the provider. */
	public void dispose() throws IOException, TeamRepositoryException {
	}
}
