package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.internal.Shareable;

import java.util.Collections;
import java.util.Set;

/**
 * An ILoadMutator is an interface used along with ILoadOperation to configure
 * its behavior.
 */
public interface ILoadMutator2 extends ILoadMutator {

	/**
	 * Allow an interested party to know what resources where loaded or updated.
	 * @param visitor
	 */
	public void setLoadedFileVisitor(LoadedFileVisitor visitor);

	/**
	 * Hint as whether a load should preserve local changes in the configuration. 
	 * It also, implicitly preserves local content also.
	 * The default is to not preserve local changes
	 * @param preserveLocalChanges
	 */
	public void setPreserveLocalChanges(boolean preserveLocalChanges);
	
	/**
	 * Provide indication as to wheter or not time-stamps of files should be saved.
	 * @param value
	 */
	public void setPreserveFileTimestamps(boolean value);


	/**
	 * Specify whether keywords should be expanded.
	 * @param value
	 */
	public void setExpandKeywords(boolean value);

	/**
	 * Decide if after load or update local changes should be refreshed.  
	 * This is done by some operations implicitly and may not be needed.
	 * @param value
	 */
	public void setSkipLocalRefresh(boolean value);
	
	/**
	 * Return the set of symbolic links that were loaded.
	 * 
	 * @return The set of symbolic links loaded; empty by default.
	 */
	public default Set<Shareable> getSymbolicLinksLoaded() {
		// Returns an immutable empty set, so callers must not add to it. Implementations that
		// track loaded symbolic links override this.
		return Collections.emptySet();
	}
	
}
