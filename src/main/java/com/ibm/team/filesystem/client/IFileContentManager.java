package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.content.AbstractVersionedContentManagerInputStreamProvider;
import com.ibm.team.scm.common.ContentHash;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Manages storage and retrieval of file content.
 * 
 * Sessions for queued transfers are created with
 * {@link #createSession(String, boolean, long, IProgressMonitor)} and must be
 * released by calling {@link IFileContentManagerSession#join() join}.
 */
public interface IFileContentManager {

    /**
     * @return - the repository associated with this FileContentManager object.
     */
    ITeamRepository teamRepository();

    /**
     * Stores content from an input stream with the given encoding and line
     * delimiter.
     * 
     * @param encoding
     *            - the encoding of the content
     * @param lineDelimiter
     *            - the line delimiter of the content
     * @param inputStreamProvider
     *            - the provider of the content to upload
     * @param hashString
     *            - hash of the content to upload
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @return the stored content
     *
     * @throws TeamRepositoryException
     */
    IFileContent storeContent(String encoding, FileLineDelimiter lineDelimiter,
        AbstractVersionedContentManagerInputStreamProvider inputStreamProvider,
        ContentHash hashString, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Retrieves the content from the stored handle and writes it to the
     * specified output stream.
     * 
     * @param itemHandle
     *            - A reference to the file used to obtain the content to
     *            download
     * @param fileContent
     *            - the handle identifying the content to download
     * @param outputStream
     *            - the stream to write the content to
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @throws TeamRepositoryException
     *             - if there is a problem retrieving the content from the
     *             repository
     */
    void retrieveContent(IFileItemHandle itemHandle, IFileContent fileContent, OutputStream outputStream,
        IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Returns a stream on the given content. The returned stream should be
     * closed by the calling code when finished.
     * 
     * @param item
     *            - the item the content refers to
     * @param content
     *            - the handle identifying the content to download
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @return an input stream representing the file content
     * @throws TeamRepositoryException
     */
    InputStream retrieveContentStream(IFileItemHandle item, IFileContent content, IProgressMonitor monitor)
        throws TeamRepositoryException;

    /**
     * Similar to
     * {@link IFileContentManager#retrieveContentStream(IFileItemHandle, IFileContent, IProgressMonitor)}
     * except that the returned encoding and line delimiter are specified by
     * encoding and lineDelimiter.
     * 
     * @param item
     *            - the item the content refers to
     * @param content
     *            - the handle identifying the content to download
     * @param encoding
     *            - encoding to return the stream in
     * @param lineDelimiter
     *            - line delimiter to return the stream in
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @return an input stream representing the file content
     * 
     * @throws TeamRepositoryException
     */
    InputStream retrieveContentStream(IFileItemHandle item, IFileContent content, String encoding,
        FileLineDelimiter lineDelimiter, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Creates a new session for queued processing of uploads/downloads.
     * 
     * @param encoding
     *            - the encoding for this session
     * @param compareHashes
     *            - whether content hashes are compared
     * @param transferCount
     *            - the total number of files to transfer
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @return a Session object for handling additional files
     */
    IFileContentManagerSession createSession(String encoding, boolean compareHashes, long transferCount, IProgressMonitor monitor);

    /**
     * Creates a new session for queued processing of uploads or downloads.
     * 
     * @param sessionType
     *            - the kind of session to create
     * @param outboundTransfer
     *            - is this session for transfers to the server
     * @param defaultEncoding
     *            - the encoding you want for this session
     * @param transferCount
     *            - the total number of files to transfer
     * @param monitor
     *            - an optional progress monitor, can be null
     */
    IFileContentManagerSession createSession(int sessionType, boolean outboundTransfer, String defaultEncoding,
        long transferCount, IProgressMonitor monitor);

    /**
     * Returns whether the line delimiters of the given content are converted
     * during retrieval.
     */
    boolean convertDelimitersDuringRetrieval(IFileContent fileContent);

    /**
     * Returns the period after which unclaimed content is cleaned up on the
     * server.
     * 
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @throws TeamRepositoryException
     */
    long getUnclaimedContentCleanupPeriod(IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Delete a blob of content, based on a hash string, from the server.
     * 
     * @param hashString
     *            - hash of the stored content to delete
     * @param monitor
     *            - an optional progress monitor, can be null
     * 
     * @throws TeamRepositoryException
     */
    @Deprecated
    void deleteContent(ContentHash hashString, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Delete a blob of content, based on a hash string, from the server.
     * 
     * @param hashString
     *            - hash of the stored content to delete
     * @param force
     *            - whether to force the deletion
     * @param monitor
     *            - an optional progress monitor, can be null
     *
     * @throws TeamRepositoryException
     */
    public void deleteContent(ContentHash hashString, boolean force, IProgressMonitor monitor)
        throws TeamRepositoryException;

}
