package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Visitor pattern to work with load requests that have been executed but not yet completed.
 * 
 * Subclasses MUST implement two methods. 1) isEnabledFor and 2) visitLoadedFiles.
 */
public abstract class LoadedFileVisitor {
	
	/**
	 * Called once per configuration in the sandbox to give the decorator the state access to the
	 * repository.
	 * @param connection Connection to the source for the files loaded being operated on (older content).
	 * @return true if the decorator needs to view loaded files.
	 */
	public abstract boolean isEnabledFor(IConnection connection, IProgressMonitor monitor);
	
	/**
	 * Called for the files loaded from this connection and component.
	 * @param connection Connection to the source for the files loaded being operated on (older content).
	 * @param component Component to interrogate loaded files
	 * @param loadedLocations List<IShareable> to act upon.
	 * @param monitor Progress
	 * @throws TeamRepositoryException 
	 */
	public abstract void visitLoadedFiles(IConnection connection, IComponent component, List<IShareable> loadedLocations, IProgressMonitor monitor) throws TeamRepositoryException;
	
}
