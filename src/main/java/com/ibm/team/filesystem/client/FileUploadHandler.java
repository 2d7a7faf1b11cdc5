package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.content.FileContentManager;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.content.AbstractUploadHandler;
import com.ibm.team.scm.common.IVersionedContent;

/**
 * Processes streams of content uploaded to the repository.
 * 
 * <p>This class is to be extended by callers to define the processing of content uploaded from a source.
 * Clients must implement {@link #getEncoding() getEncoding}, {@link #getContentType() getContentType}
 * and {@link #getLineDelimiter() getLineDelimiter}, and may override {@link #uploadCompleted(IFileContent)}.
 * 
 * <p>It is usable by {@link IFileContentManagerSession#storeContent(FileUploadHandler) queued storage}.
 */
public abstract class FileUploadHandler extends AbstractUploadHandler<FileContentProperties> {

    /**
     * Default constructor
     */
    public FileUploadHandler() {
    }
    
    /**
     * Supplies the character encoding to upload
     * 
     * @return the encoding
     * @throws TeamRepositoryException - 
     */
    protected abstract String getEncoding() throws TeamRepositoryException;
    
    /**
     * Supplies the mime contentType
     * 
     * @return the mime contentType
     * @throws TeamRepositoryException - 
     */
    protected abstract String getContentType() throws TeamRepositoryException;
    
    /**
     * Supplies the line delimiter
     * 
     * @return the line delimiter
     * @throws TeamRepositoryException - 
     */
    protected abstract FileLineDelimiter getLineDelimiter() throws TeamRepositoryException;
    
    /**
     * The upload has been completed.
     * 
     * @throws TeamRepositoryException if a processing error occurs on uploaded content
     */
    protected void uploadCompleted(IFileContent content) throws TeamRepositoryException {
    }
    
    /**
     * {@inheritDoc}
     * @see com.ibm.team.scm.client.content.AbstractUploadHandler#uploadCompleted(com.ibm.team.scm.common.IVersionedContent)
     */
    public final void uploadCompleted(IVersionedContent content) throws TeamRepositoryException{
        // Casts the generic content to IFileContent; other content types fail with
        // ClassCastException.
        uploadCompleted((IFileContent) content);
    }

    /**
     * Builds the content properties from {@link #getEncoding()} and {@link #getLineDelimiter()}
     * and validates them against {@link #getContentType()}.
     * 
     * @return the upload context.
     * @throws TeamRepositoryException - if the context of this object could not be supplied
     */
    @Override
    public final FileContentProperties getContext() throws TeamRepositoryException {
        // Encoding and delimiter are read on every call, so the properties reflect the subclass's
        // current answers.
        FileContentProperties context = new FileContentProperties(getEncoding(), getLineDelimiter());
        // The content type is only validated against the properties and not stored in the returned
        // context.
        FileContentManager.validateArgumentsForUpload(getContentType(),  context);
        return context;
    }
}
