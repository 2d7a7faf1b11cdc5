package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;

/**
 * A long-running operation to discard pending changes within a workspace.
 * 
 * 
 */
public interface IDiscardOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
    
    /**
     * Sets whether a discard will remove any work item links for the discarded change sets.
     * 
     * @param value <b>true</b> to remove work item links for discarded change sets.
     */
    void setRemoveWorkItemLinks(boolean value);
    
    /**
     * Set to true to have the discard successfully release a lock.
     * Defaults to false.
     * @param value
     */
    public void setAutoReleaseLocks(boolean value);
    
    /**
     * Discards the given change sets from the workspace.
     * 
     * @param workspaceConnection the workspace to discard from
     * @param changeSets the change sets to discard
     */
    public void discard(IWorkspaceConnection workspaceConnection, Collection<? extends IChangeSetHandle> changeSets);
	
}
