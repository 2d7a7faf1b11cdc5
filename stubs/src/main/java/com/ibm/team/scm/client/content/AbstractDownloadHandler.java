// Stand-in for the source-control client library: the callbacks of one download of a content manager session.
package com.ibm.team.scm.client.content;

import java.io.InputStream;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

/** @param <P> the properties the content is retrieved with */
public abstract class AbstractDownloadHandler<P> {
	public void downloadStart(IVersionableHandle item, IVersionedContent content, P properties) throws TeamRepositoryException {
	}

	/** Reads the content from the stream, which the session closes afterwards. */
	public void downloadStreamAcquired(IVersionableHandle item, IVersionedContent content, P properties, InputStream in) throws TeamRepositoryException {
	}

	public void downloadCompleted(IVersionableHandle item, IVersionedContent content, P properties) throws TeamRepositoryException {
	}

	public void downloadCanceled(IVersionableHandle item, IVersionedContent content, P properties) {
	}

	public void downloadFailed(IVersionableHandle item, IVersionedContent content, P properties, Exception e) {
	}
}
