package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.operations.IFileSystemOperation;

import java.util.Collection;

/**
 * Operation to mark local conflicts which have been manually merged as being resolved.
 */
public interface IResolveLocalConflictsAsMergedOperation extends IFileSystemOperation {
	/**
	 * Marks the collection of conflicts as being resolved.
	 * 
	 * @param conflicts
	 */
	public void addConflictsToResolve(Collection<ILocalConflict> conflicts);
	
	/**
	 * Marks the conflict as being resolved.
	 * 
	 * @param conflict
	 */
	public void addConflictToResolve(ILocalConflict conflict);
}
