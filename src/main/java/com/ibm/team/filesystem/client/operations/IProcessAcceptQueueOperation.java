package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

/**
 * Applies the queued incoming changes of a workspace component to the sandbox.
 */
public interface IProcessAcceptQueueOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	
	/**
	 * Returns the flags given to setFlags.
	 */
	public int getFlags();
	
	/**
	 * Sets some flags that indicate how to process resources when adding.
	 *
	 * @param flags
	 */
	public void setFlags(int flags);
	
	/**
	 * Processes the accept queue of the given workspace and component.
	 * @param workspace the workspace that the accept queue is coming from
	 * @param component the component that the accept queue is coming from
	 */
	public void processAcceptQueue(IWorkspaceConnection workspace, IComponentHandle component);
}
