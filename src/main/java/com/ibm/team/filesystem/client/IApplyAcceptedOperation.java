package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFolderHandle;

import java.util.Collection;

/**
 * Usage order: call setContext first, then set a parent for every conflict from
 * needParentForResolution before running.
 */
public interface IApplyAcceptedOperation extends IFileSystemOperation {

    /**
     * Sets the context needed to perform the apply accepted operation.
     * <p>
     * For unresolved conflicts, use {@link #needParentForResolution()} to get the conflicts 
     * for which a parent is required and call {@link #setParentForResolution(ILogicalConflict, IFolderHandle, String)} 
     * for each of these conflicts.
     * 
     * @param workspaceConnection -- the workspace to perform the resolution on
     * @param report -- the report containing the changes that the current state of the workspace can accept
     */
    void setContext(IWorkspaceConnection workspaceConnection, ILogicalConflictReport report);

    /**
     * Set the logical changes which are in conflict and which should be resolved.
     * 
     * @param changes - the changes to be resolved
     * @throws FileSystemException - if an argument is invalid
     */
    void addChangesToResolve(Collection<? extends ILogicalChange> changes) throws FileSystemException;

    /**
     * Identify the parent for a resolution change
     * 
     * @param conflict - an unresolved conflict
     * @param parent
     * @param name
     */
    void setParentForResolution(ILogicalConflict conflict, IFolderHandle parent, String name);

    /**
     * Returns all the unresolved conflicts for which no parent was defined.
     * 
     * @return - the needy conflicts
     */
    Collection<ILogicalConflict> needParentForResolution();
    
    /**
     * Returns the set of logical changes for which no CopyFileArea content was found.
     * 
     * @return the list of logical changes that need content
     */
    Collection<ILogicalChange> needContentToRemoved();
    
    /**
     * Returns the changes that the user must specify content from the CopyFileArea.
     * 
     * @return the list of changes for which content is required
     */
    Collection<ILogicalChange> getRequiredChanges();

    
    /**
     * The number of changes resolved so far by this operation.
     * 
     * @return the number of changes resolved so far by this operation
     */
    int numChangesResolved();
}
