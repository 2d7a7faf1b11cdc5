// Stand-in for the repository client library: receives downloaded content.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

public interface IDownloadHandler {
	/** Reads the content from the stream; the stream is closed afterwards. */
	void downloadStreamAcquired(IContent content, InputStream in) throws TeamRepositoryException;

	/** Told when the content could not be downloaded or the handler failed. */
	void downloadFailed(IContent content, TeamRepositoryException e);
}
