package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Internal view of a shareable that exposes its file storage and its sharing metadata.
 */
public interface IShareableInternal extends IShareable {
    void unshare(IProgressMonitor monitor) throws FileSystemException;
    
    IFileStorage getFileStorage();
    
    // Get the FileItemInfo for the given Shareable, may be null if not shared
    FileItemInfo getFileItemInfo(IProgressMonitor monitor) throws FileSystemException;
    
    /**
     * A separate operation from unshare, with its own progress monitor.
     */
    void forget(IProgressMonitor monitor) throws FileSystemException;
}
