package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.load.LoadRuleFactory;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.io.Reader;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This factory can be used to fetch new or existing LoadRule objects.
 */
public interface ILoadRuleFactory {

	/**
	 * The default instance of the factory
	 */
	public final static ILoadRuleFactory loadRuleFactory = LoadRuleFactory.getInstance();

	/**
	 * Checks if the specified reader has an XML format load rule available.
	 * 
	 * @param reader to check
	 * 
	 * @return true if the reader contains an XML based load rule
	 */
	public boolean isXMLLoadRule(Reader reader);

	/**
	 * Creates a new LoadRule based on the given workspace and the given root
	 * component. It can be further configured to include the less-than
	 * components and such.
	 * 
	 * @param workspaceConnection workspace to create from
	 * @param rootComponent the component in the workspace that is the load rule root
	 * @return new LoadRule
	 */
	public ILoadRule createLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle rootComponent);
	
	/**
	 * Restores a load rule from the ILoadRule created for the XML input.
	 * 
	 * @param workspaceConnection workspace to use during rule evaluation
	 * @param reader the input reader (containing XML data)
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, Reader reader, IProgressMonitor monitor)
		throws TeamRepositoryException;

    /**
     * Restores a load rule from the ILoadRule created for the XML input.
     * 
     * @param workspaceConnection workspace to use during rule evaluation
     * @param reader the input reader (containing XML data)
     * @param load If the rule is in a broken or corrupted state, allow it to
     *            load anyway. In this case, do not perform validation, such
     *            as testing for missing components in the workspace.
     * @param monitor the progress monitor to use
     * @return the load rule
     * @throws TeamRepositoryException if there are problems reading the input
     *             or communicating with the server to resolve given UUIDs to
     *             handles
     */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, Reader reader,
			boolean load, IProgressMonitor monitor)
		throws TeamRepositoryException;
	
	/**
	 * Restores a load rule from the DTO version of the ILoadRule created for the XML input.
	 * 
	 * @param workspaceConnection workspace to use during rule evaluation
	 * @param component root component for where this loadRule should be based.
	 * @param reader the input reader (containing XML data)
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, Reader reader, IProgressMonitor monitor)
		throws TeamRepositoryException;
	
	/**
	 * Restores a load rule from the DTO version of the ILoadRule created for the XML input.
	 * 
	 * @param workspaceConnection workspace to use during rule evaluation
	 * @param component root component for where this loadRule should be based.
	 * @param reader the input reader (containing XML data)
	 * @param load If the rule is in a broken or corrupted state, allow it to
	 *            load anyway. In this case, do not perform validation, such
	 *            as testing for missing components in the workspace.
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, Reader reader, boolean load, IProgressMonitor monitor)
	throws TeamRepositoryException;
	
	/**
	 * Restores a load rule from the provided fileItem
	 * 
	 * @param workspaceConnection workspace to use during rule evaluation
	 * @param component to use during rule evaluation
	 * @param fileItem the fileItem to use for the rule
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, IFileItemHandle fileItem, IProgressMonitor monitor)
		throws TeamRepositoryException;
	
	
	/**
	 * Restores a load rule from the provided fileItem
	 * 
	 * @param workspaceConnection workspace to use during rule evaluation
	 * @param component to use during rule evaluation
	 * @param fileItem the fileItem to use for the rule
	 * @param load If the rule is in a broken or corrupted state, allow it to
	 *            load anyway. In this case, do not perform validation, such
	 *            as testing for missing components in the workspace.
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, IFileItemHandle fileItem, boolean load, IProgressMonitor monitor)
	throws TeamRepositoryException;
	
	/**
	 * Restores a load rule from the provided fileItem
	 * 
	 * @param baselineConnection baseline to use during rule evaluation
	 * @param fileItem the fileItem to use for the rule
	 * @param load If the rule is in a broken or corrupted state, allow it to
	 *            load anyway. In this case, do not perform validation, such
	 *            as testing for missing components in the workspace.
	 * @param monitor the progress monitor to use
	 * @return the load rule
	 * @throws TeamRepositoryException if there are problems reading the input
	 *             or communicating with the server to resolve given UUIDs to
	 *             handles
	 */
	public ILoadRule2 getLoadRule(IBaselineConnection baselineConnection, IFileItemHandle fileItem, boolean load, IProgressMonitor monitor)
	throws TeamRepositoryException;
	
	
}
