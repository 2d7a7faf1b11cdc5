package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.IKeywordExpansionContext;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.content.AbstractDownloadHandler;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;

import java.io.InputStream;

/**
 * Implement this to create your own file downloader. The generic download callbacks
 * are forwarded to file specific callbacks that take an IFileItemHandle and an
 * IFileContent. This class also provides for configurable keyword expansion (if present)
 * of the downloaded stream.
 * 
 * Note: by default, a FileDownloadHandler performs NO KEYWORD EXPANSION.
 *       Clients who want this functionality need to override
 *       getKeywordExpansionContext, providing keyword expansion context
 *       information.
 */
public class FileDownloadHandler extends
		AbstractDownloadHandler<FileContentProperties>
{

	/**
	 * Called when the download has been canceled
	 * 
	 * @param itemHandle
	 * @param content
	 */
	public void downloadCanceled(IFileItemHandle itemHandle, IFileContent content) {
	}

	/**
	 * Called when the download is completed.
	 * 
	 * @param itemHandle
	 * @param content
	 * @throws TeamRepositoryException
	 */
	public void downloadCompleted(IFileItemHandle itemHandle, IFileContent content)
			throws TeamRepositoryException {
		
	}

	/**
	 * Called when the download is about to start. The default implementation does nothing.
	 * 
	 * @param itemHandle
	 * @param content
	 * @throws TeamRepositoryException
	 */
	public void downloadStart(IFileItemHandle itemHandle, IFileContent content)
			throws TeamRepositoryException {
	}

	/**
	 * Called when the download stream has been retrieved from the repository.
	 * 
	 * @param itemHandle
	 * @param content
	 * @param in
	 * @throws TeamRepositoryException
	 */
	public void downloadStreamAcquired(IFileItemHandle itemHandle, IFileContent content, InputStream in)
			throws TeamRepositoryException {
	}

	/**
	 * Applies keyword expansion (if present) to the input
	 * stream before passing it to
	 * downloadStreamAcquired(IFileItemHandle, IFileContent, InputStream)
	 * 
	 * @param handle
	 * @param content
	 * @param in
	 * @throws TeamRepositoryException
	 */
	private void internalDownloadStreamAcquired(IFileItemHandle handle, IFileContent content, InputStream in)
			throws TeamRepositoryException {
		// The subclass hook is asked per item before the stream reaches downloadStreamAcquired, so
		// overriders of that callback receive the already wrapped stream.
		IKeywordExpansionContext kwExpansionContext = getKeywordExpansionContext(handle);
		// A null context leaves the repository stream as is, which is the default because
		// getKeywordExpansionContext returns null.
		if (kwExpansionContext != null) {
			in = kwExpansionContext.wrapWithKeywordExpansionStream(handle, in);
		}
		
		// Called exactly once per acquired stream, with either the original or the expanding
		// wrapper.
		downloadStreamAcquired(handle, content, in);
	}
	
	/**
	 * @param handle
	 * @return the keyword expansion context for this item, or <code>null</code> for no expansion
	 */
	protected IKeywordExpansionContext getKeywordExpansionContext(IFileItemHandle handle) {
		// Null means no keyword expansion; subclasses override this to turn it on for chosen
		// items.
		return null;
	}

	/**
	 * Called when there is an exception performing the download
	 * 
	 * @param itemHandle
	 * @param content
	 * @param e
	 */
	public void downloadFailed(IFileItemHandle itemHandle, IFileContent content, Exception e) {
	}
	
	/**
	 * The generic callbacks are final so subclasses can only hook the file-specific overloads. The
	 * casts need every handle and content to be a file item, otherwise a ClassCastException is
	 * thrown. The properties context is dropped.
	 */
	public final void downloadCanceled(IVersionableHandle itemHandle,
			IVersionedContent content, FileContentProperties context) {
		downloadCanceled((IFileItemHandle) itemHandle, (IFileContent) content);
	}

	public final void downloadCompleted(IVersionableHandle itemHandle,
			IVersionedContent content, FileContentProperties context)
			throws TeamRepositoryException {
		downloadCompleted((IFileItemHandle) itemHandle, (IFileContent) content);
	}

	public final void downloadStart(IVersionableHandle itemHandle,
			IVersionedContent content, FileContentProperties context)
			throws TeamRepositoryException {
		downloadStart((IFileItemHandle) itemHandle, (IFileContent) content);
	}

	/**
	 * Routed through internalDownloadStreamAcquired rather than straight to the file overload so
	 * that keyword expansion is applied first.
	 */
	public final void downloadStreamAcquired(IVersionableHandle itemHandle,
			IVersionedContent content, FileContentProperties context, InputStream in)
			throws TeamRepositoryException {
		internalDownloadStreamAcquired((IFileItemHandle) itemHandle, (IFileContent) content, in);
	}

	public final void downloadFailed(IVersionableHandle itemHandle,
			IVersionedContent content, FileContentProperties context, Exception e) {
		downloadFailed((IFileItemHandle) itemHandle, (IFileContent) content, e);
	}

}
