/*
 * A read-only view of a load spanning several sandboxes: the configuration, target sandboxes and
 * load locations, plus a flag and workspace describing a remote load conflict.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;

public interface IMultipleSandboxLoad {
	public ConfigurationFacade getConfiguration();
	
	public Collection<ISandbox> getSandboxes();
	
	public Collection<ILoadLocation> getLoadLocations();
	
	public boolean isRemoteLoadConflict();
	
	public IWorkspaceConnection getRemoteLoadConflictWorkspace();
}
