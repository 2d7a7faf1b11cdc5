// Stand-in for the repository client library: stores content in the repository and reads it back.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IContentManager {
	/**
	 * Stores the stream's bytes. Text (any delimiter but NONE) is read in the encoding and stored
	 * with its line ends converted to the delimiter, LF for PLATFORM.
	 *
	 * @param predecessor
	 *            the id of the content this one replaces, or null
	 * @throws TeamRepositoryException
	 *             caused by a {@link com.ibm.team.repository.common.utils.ContentLineDelimiterError}
	 *             if text does not decode in its encoding
	 */
	IContent storeContent(String contentType, String encoding, LineDelimiter lineDelimiter, InputStream contents, UUID predecessor, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * @param transferCount
	 *            the number of transfers the session will see: retrievals and decrements
	 */
	IContentManagerSession createSession(String name, boolean cancelable, int transferCount, IProgressMonitor monitor);
}
