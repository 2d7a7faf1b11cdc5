package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Map;

/**
 * Helper interface that describes overlap occurred upon loading a new share that has already been loaded into the sandbox.
 */
public interface ILoadOverlap {

	/**
	 * 
	 * @return The sandbox this is overlaping
	 */
	public ISandbox getSandbox();
	
	/**
	 * 
	 * @return The connection to the repo
	 */
	public IConnection getConnection();
	
	/**
	 * 
	 * @return The component being overlapped
	 */
	public IComponentHandle getComponent();
	
	/**
	 * 
	 * @return The item being overlapped
	 */
	public IVersionableHandle getItem();
	
	/**
	 * 
	 * @return the path of getItem()
	 */
	public String[] getPath();
	
	/**
	 * 
	 * @return The shares that overlap this
	 */
	public Collection<IShare> getOverlappingShares();
	
	/**
	 * 
	 * @return The items that we have already loaded (the value in the map is the path to that on disk).  If
	 * there exists a compare variant that uses this object and needs the path for this view (i.e. a version that
	 * is neither local or remote, they will need to get it by comparing with {@link #getOverlappingShares()}.
	 */
	public Map<IVersionableHandle, String[]> getOverlappingItems();
}
