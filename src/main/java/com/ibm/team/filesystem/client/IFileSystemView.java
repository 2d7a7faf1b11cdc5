package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides a view over the file system actions of a connection.
 */
public interface IFileSystemView {
    
    /** Constant specifying infinite recursion for comparing workspaces. */
    public final static int DEPTH_INFINITY = -1;
    
    /**
     * Returns the connection from which this file system view was obtained.
     *
     * @return the connection from which this file system view was obtained
     */
    IConnection connection();
    
    /**
     * Returns the blame information for the lines of the given item: the change set
     * in which each line was last updated.
     * 
     * @param component - the component managing the given file item
     * @param item - the file for which blame is determined
     * @param changeSet - the change set from which the blame history starts
     * @param monitor - an IProgressMonitor
     * 
     * @return the list of change sets of the lines of the item
     * 
     * @throws TeamRepositoryException - for any error while contacting the server
     */
    List<IChangeSetHandle> getBlame(IComponentHandle component, IFileItemHandle item,
            IChangeSetHandle changeSet, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Compares this view's workspace with the given workspace at the given depth.
     * 
     * @param compareTo - the workspace to compare to
     * @param compareAtDepth - the depth at which differences must be computed
     * @param components - the list of components to include in the comparison
     * @param monitor - an IProgressMonitor
     * 
     * @return the computed IWorkspaceCompareReport.
     * 
     * @throws TeamRepositoryException - for any error while contacting the server
     */
    IWorkspaceCompareReport compareAsWorkspaces(IWorkspaceConnection compareTo, int compareAtDepth,
            List<? extends IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns the conflict report of this view.
     * 
     * @param monitor - an IProgressMonitor
     * 
     * @return the logical conflict report
     * 
     * @throws TeamRepositoryException - for any error while contacting the server
     */
    ILogicalConflictReport conflictReport(IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Interprets the given change sets. The result is a list of change set summaries,
     * one per change set.
     * 
     * @return List of interpreted change sets.
     * @throws TeamRepositoryException 
     */
    List<IChangeSetSummary> interpretChanges(List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor)
            throws TeamRepositoryException;
            
}
