package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;

/**
 * Resumes suspended change sets on a workspace loaded in a sandbox.
 */
public interface IResumeOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	
	/**
	 * Set whether locks should automatically be acquired during resume or
	 * not.
	 * 
	 * @param autoAcquireLocks
	 */
	public void setAutoAcquireLocks(boolean autoAcquireLocks);
	
	/**
	 * Resumes the specified previously suspended change sets on the workspace.
	 *
	 * @param workspace the workspace that the resume is coming from
	 * @param suspendedChangeSets the list of suspend change sets that should be
	 *        resumed. Cannot be <code>null</code> or empty.
	 */
	public void resume(IWorkspaceConnection workspace,
			Collection<? extends IChangeSetHandle> suspendedChangeSets);
}
