package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

/**
 * Helper interface that describes overlap occurred upon sharing a new share that contains a share currently in the sandbox.
 */
public interface IShareOverlap {

	/**
	 * 
	 * @return The connection to the owning workspace
	 */
	public IConnection getConnection();
	
	/**
	 * 
	 * @return The component that is being overlapped inside a sandbox
	 */
	public IComponentHandle getComponent();
	
	/**
	 * 
	 * @return The container that is will contain the shares
	 */
	public IShareable getShareRoot();
	
	/**
	 * 
	 * @return The shares that can be dropped into {@link #getShareRoot()}
	 */
	public Collection<IShare> getOverlappingShares();
	
	/**
	 * 
	 * @return The shareables that will be dropped in to the share root from the sandbox (without any shares)
	 */
	public Collection<IShareable> getOverlappingShareRoots();
	
}
