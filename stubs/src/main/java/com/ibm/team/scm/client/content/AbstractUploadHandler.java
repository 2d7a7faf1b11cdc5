// Stand-in for the source-control client library: the content of one upload of a content manager session, and the callbacks of its progress.
package com.ibm.team.scm.client.content;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionedContent;

/** @param <C> the properties the content is stored with */
public abstract class AbstractUploadHandler<C> {
	/** What a session does after an upload failed. */
	public enum UploadFailureDirection {
		/** Skip this upload and go on with the others. */
		CONTINUE,
		/** Try this upload again. */
		RETRY,
		/** Fail the session. */
		FAIL
	}

	public abstract AbstractVersionedContentManagerInputStreamProvider getStreamProvider() throws TeamRepositoryException;

	public abstract C getContext() throws TeamRepositoryException;

	/** @return the hash of the content this one is a change of, or null */
	public ContentHash getPredecessorHintHash() throws TeamRepositoryException {
		return null;
	}

	public void uploadStart() throws TeamRepositoryException {
	}

	public void uploadCompleted(IVersionedContent content) throws TeamRepositoryException {
	}

	public void uploadCanceled() throws TeamRepositoryException {
	}

	/** @return what to do next; failing the session by default */
	public UploadFailureDirection uploadFailed(Exception e, IProgressMonitor monitor) {
		return UploadFailureDirection.FAIL;
	}
}
