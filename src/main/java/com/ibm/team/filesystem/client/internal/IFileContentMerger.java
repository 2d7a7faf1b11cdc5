package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A file content merge utility.
 */
public interface IFileContentMerger {

    
    /**
     * Error code - No handler available
     */
    public static final int NO_HANDLER_AVAILABLE = 1001;
    
    /**
     * Error code - Unknown content type.
     */
    public static final int CONTENT_TYPE_UNKNOWN = 1002;
    
    /**
     * Automatically merge the file contents.
     * @param repository ITeamRepository
     * @param ancestorFileItem File Item, can be null
     * @param localFileItem the local file item
     * @param localShareable the local shareable item
     * @param charset a charset (or null, if default is to be used)
     * @param shed Shed to put extra files in
     * @param monitor progress monitor
     * @return merge status
     * @throws FileSystemException 
     * @throws IOException
     * @throws TeamRepositoryException
     */
    public IStatus performAutoMerge(ITeamRepository repository, IFileItem ancestorFileItem, IFileItem localFileItem, IShareable localShareable, String charset, Shed shed, IProgressMonitor monitor) throws FileSystemException, IOException, TeamRepositoryException;


    /**
     * Convert the line delimiter to the given line delimiter
     * @param shareable
     * @param fileItem
     * @param lineDelimiter
     * @param monitor
     * @param shed
     * @throws FileSystemException 
     */
    public void convertLineDelimiter(IShareable shareable, IFileItem fileItem, FileLineDelimiter lineDelimiter, Shed shed, IProgressMonitor monitor) throws FileSystemException;


    /**
     * Performs an auto merge.
     * @param repository ITeamRepository
     * @param ancestorFileItem IFileItem, can be null
     * @param leftFileItem IFileItem, never null
     * @param rightFileItem IFileItem, never null
     * @param outputStream OutputStream to write merged content to, never null. If an error results, partial 
     * contents may be written to stream.
     * @param filePath related file path, can be null
     * @param charset a charset (or null, if default is to be used)
     * @param monitor IProgressMonitor
     * @return IStatus 
     * @throws FileSystemException
     * @throws IOException 
     */
    public IStatus performAutoMerge(ITeamRepository repository, IFileItem ancestorFileItem, IFileItem leftFileItem, IFileItem rightFileItem, OutputStream outputStream, IPath filePath, String charset, IProgressMonitor monitor) throws FileSystemException, IOException;
}
