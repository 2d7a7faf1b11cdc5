/*
 * Declares an operation that is given a sandbox and a team repository and collects local conflicts
 * through addConflictToResolve; its outcome is read back through getStatus and
 * numberOfConflictsResolved.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ILocalConflict;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.repository.client.ITeamRepository;

import org.eclipse.core.runtime.IStatus;

/**
 * An operation used by the client library to auto resolve logical conflicts
 */
public interface IAutoResolveLocalConflictsOperation extends IFileSystemOperation {
	
	public void setSandbox(ISandbox sandbox);
	
	public void setTeamRepository(ITeamRepository teamRepository);
	
	public IStatus getStatus();

	public int numberOfConflictsResolved();
	
	public void addConflictToResolve(ILocalConflict conflict);
	
}
