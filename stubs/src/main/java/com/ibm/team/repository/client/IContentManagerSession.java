// Stand-in for the repository client library: a batch of content transfers that can be waited for.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;

public interface IContentManagerSession {
	/** Reads the content and hands its stream to the handler, or tells it the failure. */
	void retrieveContent(IContent content, IDownloadHandler handler);

	/** Tells the session that some of its counted transfers will not happen. */
	void decrementTransferCount(int count);

	/** Waits until the transfers of the session are done. */
	void join();

	boolean isCanceled();
}
