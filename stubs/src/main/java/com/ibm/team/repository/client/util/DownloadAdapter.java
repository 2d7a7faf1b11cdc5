// Stand-in for the repository client library: a download handler that ignores what it is not told to handle.
package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;

public class DownloadAdapter implements IDownloadHandler {
	public void downloadStreamAcquired(IContent content, InputStream in) throws TeamRepositoryException {
	}

	public void downloadFailed(IContent content, TeamRepositoryException e) {
	}
}
