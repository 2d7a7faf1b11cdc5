/*
 * Runs file content transfers synchronously by forwarding to the generic synchronous session.
 * Plain retrieval passes null properties so the stored encoding and delimiter apply. Retrieval
 * with an alternative encoding or delimiter first validates both, then passes them as
 * FileContentProperties.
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
import com.ibm.team.scm.client.content.BasicSynchronousVersionedContentManagerSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class SyncFileContentManagerSession extends
		BasicSynchronousVersionedContentManagerSession<FileContentProperties, FileContentProperties>
		implements IFileContentManagerSession {


	public SyncFileContentManagerSession(String sessionName, long totalTransferSize, FileContentManager cm, IProgressMonitor monitor) {
		super(sessionName, totalTransferSize, cm, monitor);
	}

	public void retrieveContent(IFileItemHandle handle, IFileContent content,
			FileDownloadHandler handler) throws TeamRepositoryException {
		// Null properties select the content's stored settings when it is read back.
		super.retrieveContent(handle, content, handler, null);
	}

	public void storeContent(FileUploadHandler data)
			throws TeamRepositoryException {
		super.storeContent(data);
	}

	public void decrementTransferCount(long bytesTransferred) {
		super.decrementTransferCount(bytesTransferred);
	}

	public boolean isCanceled() {
		return super.isCanceled();
	}

	public IStatus[] getErrorStatus() {
		return super.getErrorStatus();
	}

	public void retrieveContent(IFileItemHandle handle,
			IFileContent content, String alternativeEncoding, 
			FileLineDelimiter alternativeDelimiter, FileDownloadHandler handler) throws TeamRepositoryException {
		// An encoding is required unless the delimiter is NONE. A null delimiter also passes this
		// first test, so with a blank encoding it fails here with the encoding message; with an
		// encoding given, it fails validLineDelimiter below.
		if(alternativeDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE && 
				(alternativeEncoding == null || alternativeEncoding.trim().length() == 0))
			throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present");
		if(!FileContentManager.validLineDelimiter(alternativeDelimiter))
			throw new IllegalArgumentException("Invalid line delimiter");
		FileContentProperties prop = new FileContentProperties(alternativeEncoding, alternativeDelimiter);
		super.retrieveContent(handle, content, handler, prop);		
	}

}
