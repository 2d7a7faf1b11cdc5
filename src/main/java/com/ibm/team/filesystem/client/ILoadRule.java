package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.load.LoadRuleFactory;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.InputStream;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An object defining a load rule in a workspace. The
 * {@link #getItemsToLoad(IProgressMonitor) items} to load are calculated from this load rule.
 */
public interface ILoadRule {
    
    /**
     * Interface fields are implicitly static final, so this factory is fetched once when ILoadRule
     * is first initialized and shared by all users.
     */
    ILoadRuleFactory loadRuleFactory = LoadRuleFactory.getInstance();
    
    /**
     * @return the component this load rule applies to.
     */
    IComponentHandle getComponent();
    
    /**
     * @return the workspace connection this load rule is relevant to.
     */
    IWorkspaceConnection getWorkspaceConnection();

    /**
     * Adds the load rules from the given load rule file to this load rule definition.
     * 
     * @throws TeamRepositoryException
     *             if the load rules can not be added.
     */
    void addLoadRules(IFileItemHandle loadRuleFile, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Adds the load rules read from the given contents to this load rule definition.
     * 
     * @throws TeamRepositoryException
     *             if the load rules can not be added.
     */
    void addLoadRules(InputStream contents, String name, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Gets the items that need to be loaded on the current workspace to
     * satisfy the load rule.
     * 
     * @param monitor
     *            - the monitor to use for reporting progress.
     * @return the items that must be loaded.
     * @throws TeamRepositoryException
     *             if the operation fails.
     */
    Collection<IVersionableHandle> getItemsToLoad(IProgressMonitor monitor)
        throws TeamRepositoryException;

}
