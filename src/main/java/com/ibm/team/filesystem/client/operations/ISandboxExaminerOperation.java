package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks sandboxes against workspaces or load rules. The findings are read afterwards through
 * getLoadRules, which maps each inspected sandbox to the rules found for it.
 */
public interface ISandboxExaminerOperation extends IFileSystemOperation {

	/**
	 * This method will check to see if a particular workspace matches the sandbox.
	 * @param sandbox A sandbox to match with the workspace
	 * @param workspace the workspace to match against the sandbox
	 */
	public void inspect(ISandbox sandbox, IWorkspaceConnection workspace) throws TeamRepositoryException;
	
	/**
	 * Inspect a component in a workspace to see if it matches the sandbox.
	 * @param sandbox the sandbox to inspect
	 * @param workspace the workspace to look for in the sandbox
	 * @param component the component to look for in the sandbox
	 */
	public void inspect(ISandbox sandbox, IWorkspaceConnection workspace, IComponentHandle component);
	
	/**
	 * Checks whether the sandbox can update from the load rules.
	 * @param sandbox
	 * @param resolver
	 * @param monitor
	 */
	public void inspect(ISandbox sandbox, IRepositoryResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Gets the load rules found for each inspected sandbox.
	 */
	public Map<ISandbox, Collection<ILoadRule2>> getLoadRules(); 
}
