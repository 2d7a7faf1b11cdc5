package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

/**
 * The flags are carried alongside the abort request; getFlags reads back the value set here.
 */
public interface IAbortCurrentPatchOperation extends IFileSystemOperation, IRefreshingOperation, ICheckinOptions {
	
	public int getFlags();
	
	public void setFlags(int flags);
	
	/**
	 * Issues an abort current patch request. The client will be forced to log in.
	 * 
	 * @param workspaceConnection context workspace connection
	 * @param components component handles to abort the current port for
	 */
	public void abort(IWorkspaceConnection workspaceConnection, Collection<? extends IComponentHandle> components);
}
