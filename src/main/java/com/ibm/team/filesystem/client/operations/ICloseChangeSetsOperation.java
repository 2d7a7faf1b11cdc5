package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

/**
 * An operation to close changes sets. This fails if the state of any of the 
 * change sets has changed since the user last viewed them. The user must be
 * given the opportunity to view each change set and resolve any outstanding issues.
 * 
 *
 */
public interface ICloseChangeSetsOperation extends IFileSystemOperation {
    /**
     * Progress: 100
     * 
     * Set the list of change sets which should be closed.
     * 
     * Nothing happens until the operation is run.
     * 
     * This will not create change sets if they do not already exist in the
     * changes to deliver section or if they do not have outgoing work.
     * 
     * All work must be committed first.
     *
     */
    public abstract void ensureClosed(List<IChangeSetHandle> changeSets);
    
    /**
     * Gives the workspace whose change sets ensureClosed refers to; it should be set before the
     * operation runs.
     */
    public abstract void setContext(IWorkspaceConnection workspaceConnection);

}
