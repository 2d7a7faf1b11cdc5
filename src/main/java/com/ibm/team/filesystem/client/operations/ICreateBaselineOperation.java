package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

/**
 * A long-running operation that creates a baseline (snapshot) on a stream.
 * 
 * 
 */
public interface ICreateBaselineOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
    
    /**
     * Creates a baseline.
     * 
     * @param connection the workspace or stream to create the baseline in
     * @param name the name of the new baseline
     * @param description a description of the new baseline
     */
    public void createBaselineRequest(IWorkspaceConnection connection, IComponentHandle component, String name, String description);
    
    /**
     * @return A collection of baselines that were created
     */
    public Collection<IBaselineConnection> getBaselinesCreated();
    
}
