package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

/**
 * Helper interface to see where loading shareables on disk will go and specify whether the item will be loaded to disk.
 */
public interface IShareableToLoad {

	/**
	 * Either the shareable that will go into the sandbox or null if we must create a share from an ILoadLocation
	 */
	public IShareable getShareable();
	
	/**
	 * This is where the shareable will go on disk, relative to the sandbox.<br /><br />
	 * <b>If {@link #getShareable()} was null the location will merely be a suggested default location, 
	 * the user can change it.</b>
	 */
	public String getShareableLocalPath();
	
	/**
	 * Where in the repository this shareable comes from; needed to create the share when
	 * getShareable is null.
	 */
	public ILoadLocation getLoadLocation();
	
	/**
	 * True if the item will load when the operation runs
	 */
	public boolean willLoad();
	
	/**
	 * If the shareable will load to disk when the operation runs.  Aka just a meta data load.
	 * @param willLoad
	 */
	public void setWillLoad(boolean willLoad);
}
