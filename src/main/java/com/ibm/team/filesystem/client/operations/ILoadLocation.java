package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Where to load on disk
 */
public interface ILoadLocation {

	/**
	 * The connection to the repository with the service locations of the item to load
	 */
	public IConnection getConnection();
	
	/**
	 * The component that has {@link #getRootToLoad()} {@link #getLoadPath()} in it.
	 */
	public IComponent getComponent();

	/**
	 * The item where the contents of {@link #getLoadPath()} are rooted
	 * @return the root item to load
	 */
	public IVersionableHandle getRootToLoad();
	
	/**
	 * The relative item to load from the repository.  If this is a folder, its contents will always be under {@link ILoadLocation#getLoadPath()}
	 */
	public IRelativeLocation getLoadPath();

	/**
	 * The sandbox of this load
	 */
	public ISandbox getSandbox();

	/**
	 * If the item is nested under the parent in the repository _or_ the nested loading of the parent level is represented by
	 * the parent model
	 * An item should return false if the item from the level above this one is being replicated into this sandbox as a nested
	 * load rule.
	 * @return if this item is not a nested direct part of the level above it in the model
	 */
	public boolean isNested();
	
}
