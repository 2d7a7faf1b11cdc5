package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * One request to place a versionable from a component at a path inside a sandbox.
 */
public interface ILoadRequest {

	/**
	 * The sandbox that the load request is interested in, cannot be null.
	 */
	public ISandbox getSandbox();
	
	/**
	 * The load path that the request is interested in, cannot be null.  
	 * Possibly empty if loading to the root level of the sandbox
	 * @return load path interested in
	 */
	public IRelativeLocation getRelativeLoadPath();
	
	/**
	 * The alternative name for the load path, if this is not null: 
	 * the item will be added as {@link #getRelativeLoadPath()}'s parent /{@link #getAlternativeName()}
	 * and the parent of this item will be considered null for all purposes under the item.
	 * @return the alternative name or null 
	 */
	public String getAlternativeName();
	
	/**
	 * The connection for the item we want on {@link #getRelativeLoadPath()}
	 */
	public IConnection getConnection();
	
	/**
	 * The component in the repository that we get the item from
	 */
	public IComponentHandle getComponent();
	
	/**
	 * Get the item we want to load, this should always be a folder if this is a reload.
	 */
	public IVersionableHandle getVersionableToLoad();

	/**
	 * A reload request refreshes an existing share; getVersionableToLoad is then expected to be a
	 * folder.
	 */
	public boolean isReloadRequest();
	
	/**
	 * Return true if loading into this load path from the versionable 
	 * nested loads are permissable.  All Nested shares should be blindly added.
	 */
	public boolean allowsNestedShares();
}
