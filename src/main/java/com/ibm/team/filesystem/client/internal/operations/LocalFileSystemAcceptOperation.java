/*
 * Accepts changes into shares under one local file system root. It supplies both the update step
 * and the share-verification step of the inherited accept flow, each built for the same root given
 * at construction.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.AcceptDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.List;

import org.eclipse.core.runtime.IPath;

public class LocalFileSystemAcceptOperation extends AcceptOperation {

    private IPath fileSystemRoot;

    public LocalFileSystemAcceptOperation(IPath fileSystemRoot, AcceptDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler);
        this.fileSystemRoot = fileSystemRoot;
    }
    
    @Override
    protected UpdateOperation getUpdateOperation(IWorkspaceConnection workspace, List shares, int flags, UpdateDilemmaHandler handler) {
        // Passes the workspace, shares, flags and handler through unchanged and adds only the
        // stored root.
        return new LocalFileSystemUpdateOperation(workspace, shares, fileSystemRoot, flags, handler);
    }
    
    @Override
    protected VerifySharesOperation getVerifyOperation(OutOfSyncDilemmaHandler verifyDilemmaHandler) {
        return new LocalFileSystemVerifySharesOperation(fileSystemRoot, verifyDilemmaHandler);
    }
}
