/*
 * Session that uploads and downloads file content through the generic asynchronous versioned
 * content session, with both property types fixed to FileContentProperties. Every method except
 * the five-argument retrieveContent only forwards to the superclass, which exposes its behaviour
 * through IFileContentManagerSession.
 */
package com.ibm.team.filesystem.client.internal.content;

import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileUploadHandler;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.content.BasicAsyncVersionedContentManagerSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class AsyncFileContentManagerSession extends
		BasicAsyncVersionedContentManagerSession<FileContentProperties, FileContentProperties> implements
		IFileContentManagerSession {

	/**
	 * numThreads, allowFailures, name, totalWork, manager and mon are handed unchanged to the
	 * superclass, which runs the transfers.
	 */
	public AsyncFileContentManagerSession(int numThreads, boolean allowFailures, String name, long totalWork,
			FileContentManager manager, IProgressMonitor mon) {
		super(numThreads, allowFailures, name, totalWork, manager, mon);
	}

	@Override
	public IStatus[] getErrorStatus() {
		return super.getErrorStatus();
	}

	@Override
	public void decrementTransferCount(long howMuch) {
		super.decrementTransferCount(howMuch);
	}

	@Override
	public void join() throws TeamRepositoryException {
		super.join();
	}

	@Override
	public boolean isCanceled() {
		return super.isCanceled();
	}

	public void retrieveContent(IFileItemHandle handle, IFileContent content, FileDownloadHandler handler)
			throws TeamRepositoryException {
		// Null properties means no alternative encoding or line delimiter is requested for this
		// download.
		super.retrieveContent(handle, content, handler, null /* properties */);
	}

	@Override
	public void storeContent(FileUploadHandler handler) throws TeamRepositoryException {
		super.storeContent(handler);
	}

	public void retrieveContent(IFileItemHandle handle, IFileContent content, String alternativeEncoding,
			FileLineDelimiter alternativeDelimiter, FileDownloadHandler handler) throws TeamRepositoryException {
		// The requested encoding and delimiter go into a single FileContentProperties, the
		// per-retrieval properties type the superclass accepts.
		FileContentProperties prop = new FileContentProperties(alternativeEncoding, alternativeDelimiter);
		super.retrieveContent(handle, content, handler, prop);
	}
}
