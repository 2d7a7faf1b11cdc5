package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Session for queued storage and retrieval of file content.
 * <p>
 * Create instances of this class by calling
 * {@link IFileContentManager#createSession(String, boolean, long, org.eclipse.core.runtime.IProgressMonitor)}.
 * 
 * @see #join()
 * @see #storeContent(FileUploadHandler)
 * @see #retrieveContent(IFileItemHandle, IFileContent, FileDownloadHandler)
 */
public interface IFileContentManagerSession {

    /**
     * Queued download method - download content specified by the given handle,
     * processed by the given handler.
     * 
     * @param itemHandle
     *            - the item the content refers to
     * @param fileContent
     *            - The IFileContent the download will attempt to retrieve.
     * @param handler
     *            - the handler to process downloads
     */
    void retrieveContent(IFileItemHandle itemHandle, IFileContent fileContent, FileDownloadHandler handler)
        throws TeamRepositoryException;

    /**
     * Queued download method - download content specified by the given handle
     * in the given encoding and line delimiter, processed by the given handler.
     * 
     * @param item
     *            - the item whose content to retrieve
     * @param fileContent
     *            - which IFileContent to retrieve
     * @param encoding
     *            - the encoding to return the contents in.
     * @param lineDelimiter
     *            - the requested line delimiter on the downloaded content.
     * @param handler
     *            - the handler to process downloads
     */
    void retrieveContent(IFileItemHandle item, IFileContent fileContent, String encoding,
        FileLineDelimiter lineDelimiter, FileDownloadHandler handler) throws TeamRepositoryException;

    /**
     * Queued upload method - upload content as specified by the given handler.
     * 
     * @param fileUploadHandler
     *            - the handler supplying the content to upload
     */
    void storeContent(FileUploadHandler fileUploadHandler) throws TeamRepositoryException;
    
    /**
     * Returns the collected errors from the upload and download requests
     * served by this Session.
     * 
     * @return the collected statuses with warnings and errors
     */
    IStatus[] getErrorStatus();

    /**
     * Returns whether the session has been canceled.
     * 
     * @return true if the session has been canceled
     */
    boolean isCanceled();

    /**
     * Blocks the calling thread until the queued uploads/downloads complete or
     * the session is canceled.
     */
    void join() throws TeamRepositoryException;

    /**
     * Notifies the session that some of the expected transfers will not take
     * place, reducing the expected transfer count.
     * 
     * @param skipCount
     *            the count of skipped items
     */
    void decrementTransferCount(long skipCount);
}
