/*
 * Builds one SCM client library context from the caller's context and hands that same context to
 * both the file content manager and the file system service proxy, each created once in the
 * constructor and kept for the manager's lifetime. Views are not cached: each request creates a
 * new one bound to the shared service proxy and the caller's connection. The compatibility-level
 * and symbolic-link queries go straight to that proxy.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.IFileSystemManager;
import com.ibm.team.filesystem.client.IFileSystemView;
import com.ibm.team.filesystem.client.internal.content.FileContentManager;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.ScmClientLibraryContext;

import org.eclipse.core.runtime.IProgressMonitor;

public class FileSystemManager implements IFileSystemManager {
    
    private final FileContentManager cm;
    private final FileSystemServiceProxy fileSystemService;
    
    public FileSystemManager(IClientLibraryContext context) {
        // One wrapper is shared on purpose, so the content manager and the service proxy work
        // against the same SCM context.
        ScmClientLibraryContext scmClientLibraryContext = new ScmClientLibraryContext(context);
        cm = new FileContentManager(scmClientLibraryContext);
        fileSystemService = new FileSystemServiceProxy(scmClientLibraryContext);
    }
    
    public FileSystemServiceProxy getFileSystemService() {
        return fileSystemService;
    }
    
    public IFileSystemView getFileSystemView(IConnection connection) {
        // The view constructor rejects a null connection or one that is neither a workspace nor a
        // baseline connection with IllegalArgumentException.
        return new FileSystemView(fileSystemService, connection);
    }
    
    public int getFileSystemServiceCompatabilityLevel(IProgressMonitor progress) throws TeamRepositoryException {
        return getFileSystemService().getCompatabilityLevel(false, progress);
    }
    
    public IFileContentManager getContentManager() {
        return cm;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.IFileSystemManager#serverSupportsSymbolicLinks(IProgressMonitor)
     */
    public boolean serverSupportsSymbolicLinks(IProgressMonitor progress) throws TeamRepositoryException {
        // Goes through getFileSystemService() rather than the field; both resolve to the same
        // proxy here.
        return getFileSystemService().serverSupportsSymbolicLinks(progress);
    }

}
