package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;

/**
 * A share that will be removed from the sandbox
 */
public interface IRemovedShare {
	
	/**
	 * The share that will be removed.
	 */
	public IShare getShare();
	
	/**
	 * The local path of the shareable that contains the share {@link #getShare()}
	 */
	public IRelativeLocation getLocalPath();
	
	/**
	 * The full path of the shareable that contains the share {@link #getShare()}
	 */
	public ILocation getFullPath();
	
	/**
	 * The number of uncommitted changes {@link #getShare()} is associated with
	 */
	public int getUncommittedChangeCount();
		
	/**
	 * Should the shareable containing this share be deleted from disk?
	 */
	public boolean isToBeDeleted();
	
	/**
	 * Setter overloaded on the getter's name; it sets whether the shareable is deleted from disk.
	 */
	public void isToBeDeleted(boolean toDelete);

}
