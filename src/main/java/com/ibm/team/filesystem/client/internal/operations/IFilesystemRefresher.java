package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Collects shareables and sandboxes whose virtual file system state must be refreshed after an
 * operation changes files on disk; the sandbox form can throw because it resolves the context and
 * component against the repository.
 */
public interface IFilesystemRefresher {

    /**
     * Add shareable and any children to the list of things to be refreshed in VFS
     */
    void addToRefresh(IShareable shareable);

    /**
     * Add shareables and any children to the list of things to be refreshed in VFS
     */
    void addToRefresh(Collection<IShareable> shareables);

    /**
     * Add sandboxes along with the corresponding context and component to the refresh list so they will be refreshed in VFS.
     */
    void addToRefresh(Collection<ISandbox> sandboxes, IContextHandle ctx, IComponentHandle comp, IProgressMonitor monitor) throws FileSystemException;
}
