package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;

/**
 * An operation that will suspend change sets of a workspace that is loaded to a sandbox
 */
public interface ISuspendOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {

	/**
	 * Suspend change sets that come from a specific workspace.
	 * 
	 * @param workspace the workspace that the change sets are coming from
	 * @param changeSets the list of change sets that should be suspended. Cannot be <code>
	 * null</code> or empty.
	 */
	public void suspend(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changeSets);

	/**
	 * When true, locks held on the suspended items are released as part of the suspend.
	 */
	public void setAutoReleaseLocks(boolean autoReleaseLocks);
}
