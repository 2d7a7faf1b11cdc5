package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Completes the current patch. This will always load-forced
 * 
 * 
 */
public interface ICompleteCurrentPatchOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
    
    /** @return the flags passed to the query */
    public int getFlags();
    
    /** @param flags set the flags passed to the query */
    public void setFlags(int flags);
    
    /**
     * Issues a complete current patch. The client will be forced to log in.
     * 
     * @param workspaceConnection context workspace connection.
     * @param component the component to complete the current port on
     */
    public void completeCurrentPatch(IWorkspaceConnection workspaceConnection, IComponentHandle component);
}
