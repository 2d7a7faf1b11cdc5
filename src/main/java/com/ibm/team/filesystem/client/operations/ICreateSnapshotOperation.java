package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

/**
 * An operation that creates a snapshot on a stream.
 * 
 * 
 */
public interface ICreateSnapshotOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
    
    /**
     * Creates a snapshot.
     * 
     * @param connection the workspace or stream to create the snapshot in
     * @param components The components to create the snapshot in
     * @param flags if {@link IWorkspaceSearchConstants#ONLY_CREATE_BASELINES_IF_DIFFERS_FROM_FLOW_TARGET_ANCESTOR}
     *                   then this snapshot will be canceled if the directly flow target's
     *                   snapshot is identical to the top level component's baseline in this
     *                   workspace.
     * @param snapshotName the name of the new snapshot (may be null)
     * @param snapshotDescription a description of the new snapshot (may be null)
     */
    public void createSnapshotRequest(IWorkspaceConnection connection, Collection<? extends IComponentHandle> components, int flags, String snapshotName, String snapshotDescription);
    
    /**
     * @return The snapshot that was created
     */
    public IBaselineSetHandle getSnapshotCreated();
    
}
