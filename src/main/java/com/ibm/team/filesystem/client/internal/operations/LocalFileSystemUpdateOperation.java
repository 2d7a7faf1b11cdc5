/*
 * Updates shares in a copy file area at a local root. execute wraps the inherited execute in a
 * read lock on the affected configurations. Within that flow, loadFileArea runs a
 * LocalFileSystemUpdateMutator against the root, reporting into the given report. getCopyFileArea
 * looks the store up again for the root on every call.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemClientException;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaStore;
import com.ibm.team.filesystem.client.internal.load.LocalFileSystemUpdateMutator;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class LocalFileSystemUpdateOperation extends UpdateOperation {
    private final IPath fileSystemRoot;

    public LocalFileSystemUpdateOperation(IWorkspaceConnection workspace, List shares,
            IPath fileSystemRoot, int flags, UpdateDilemmaHandler handler) {
        // Delegates with an empty list, so no shareables are cleaned.
        this(workspace, shares, Collections.EMPTY_LIST, fileSystemRoot, flags, handler);
    }
    
    public LocalFileSystemUpdateOperation(IWorkspaceConnection workspace, List shares,
            List shareablesToClean, IPath fileSystemRoot, int flags,
            UpdateDilemmaHandler handler) {
        super(workspace, shares, shareablesToClean, flags, handler);
        this.fileSystemRoot = fileSystemRoot;
    }

    protected void loadFileArea(IWorkspaceConnection workspace, Collection shares,
            Collection shareablesToClean, FileAreaUpdateReport report,
            IProgressMonitor monitor) throws FileSystemClientException,
            TeamRepositoryException {
        // The workspace connection is cast to IConnection. The mutator runs immediately on the
        // caller's monitor, using this operation's dilemma handler.
        new LocalFileSystemUpdateMutator((IConnection) workspace, shares, shareablesToClean,
                report, fileSystemRoot, getDilemmaHandler()).run(monitor);
    }

    protected CopyFileAreaStore getCopyFileArea() {
        // Not cached, unlike the load operation; each call asks CopyFileAreaStore for the root's
        // area.
        return CopyFileAreaStore.getCopyFileArea(fileSystemRoot);
    }

    @Override
    protected void execute(IProgressMonitor monitor)
            throws TeamRepositoryException, FileSystemClientException {
        // The lock is released in the finally block whether super.execute succeeds or throws.
        FlowNodeLock lock = WorkspaceLockUtil.acquireRead(getAffectedConfigurations());
        try {
            super.execute(monitor);
        }
        finally {
            WorkspaceLockUtil.release(lock);
        }
    }
}
