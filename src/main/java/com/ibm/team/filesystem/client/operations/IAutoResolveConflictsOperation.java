package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.client.IWorkspaceConnection;

/**
 * An operation used by the client library to auto resolve logical conflicts
 * during a commit
 */
public interface IAutoResolveConflictsOperation extends IFileSystemOperation, ICheckinOptions {

	/**
	 * Each call resolves one logical conflict in the given workspace, using the supplied
	 * resolution.
	 */
	public void autoResolveConflict(IWorkspaceConnection workspace, ILogicalConflictReport conflict, ILogicalChange resolution);

	/**
	 * Counts the conflicts this operation has resolved so far.
	 */
	public int numberOfConflictsResolved();
	
}
