package com.ibm.team.filesystem.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Performs generic file system management functions that require a connection
 * to the Server.
 */
public interface IFileSystemManager {

    /**
     *
     * Returns an instance of {@link IFileSystemView} for the given connection.
     *
     * @param connection
     *            - the connection
     * @return an instance of IFileSystemView
     */
    IFileSystemView getFileSystemView(IConnection connection);

    /**
     * Return the file content manager that this client library manages. You can
     * use the file content manager to store or retrieve file content.
     *
     * @return The file content manager.
     */
    IFileContentManager getContentManager();

    /**
     * Returns true if the server supports symbolic links.
     *
     * @param monitor - an IProgressMonitor
     */
    boolean serverSupportsSymbolicLinks(IProgressMonitor monitor) throws TeamRepositoryException;
}
