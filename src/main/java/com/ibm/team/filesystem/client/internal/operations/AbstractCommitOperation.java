/*
 * Holds the state shared by commit operations on one workspace connection and component: the
 * repository and file system view derived from that connection, the dilemma handler, an optional
 * target change set, and a map of committed change sets. The two constructors differ only in
 * whether a change set is required. The map starts empty, and getCommittedChangeSets returns a
 * live view of its values.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.internal.FileSystemView;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCommitOperation extends FileSystemOperation {
    
    protected final IWorkspaceConnection workspace;
    protected final IComponentHandle component;
    /**
     * Not final. It stays null when the constructor without a change set is used.
     */
    protected IChangeSetHandle changeSet;
    /**
     * Keyed by UUID, so adding a second change set under the same UUID replaces the first rather
     * than adding another entry.
     */
    protected final Map<UUID, IChangeSetHandle> changeSetsCommitted;
    protected final ITeamRepository repository;
    protected final FileSystemView fsv;
    protected final CommitDilemmaHandler commitProblemHandler;
    
    

    /**
     * Specifies the changeset used to save the changes.
     * @param workspace
     * @param component
     * @param changeSet
     * @param commitProblemHandler
     */
    public AbstractCommitOperation(IWorkspaceConnection workspace, IComponentHandle component, IChangeSetHandle changeSet, CommitDilemmaHandler commitProblemHandler) {
        // With no handler, the superclass gets CommitDilemmaHandler.getDefault() while the field
        // below gets getTypedDefault(), so the two may not refer to the same object.
        super(commitProblemHandler == null ? CommitDilemmaHandler.getDefault() : commitProblemHandler);
        this.workspace = workspace;
        this.component = component;
        this.repository = workspace.teamRepository();
        // The cast requires the manager's view for this workspace to be a FileSystemView; any
        // other kind throws ClassCastException here.
        this.fsv = (FileSystemView) FileSystemCore.getFileSystemManager(workspace.teamRepository()).getFileSystemView(workspace);
        this.commitProblemHandler = commitProblemHandler == null ? CommitDilemmaHandler.getTypedDefault() : commitProblemHandler;
        this.changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
        // The null check comes after the lookups above, so a null change set throws
        // IllegalArgumentException only once the view has already been fetched.
        if (changeSet == null) throw new IllegalArgumentException();
        this.changeSet = changeSet;
    }
    
    

    /**
     * Leaves the change set used to save the changes unspecified.
     * @param workspace
     * @param component
     * @param commitProblemHandler
     */
    public AbstractCommitOperation(IWorkspaceConnection workspace, IComponentHandle component, CommitDilemmaHandler commitProblemHandler) {
        super(commitProblemHandler == null ? CommitDilemmaHandler.getDefault() : commitProblemHandler);
        this.workspace = workspace;
        this.component = component;
        this.repository = workspace.teamRepository();
        this.fsv = (FileSystemView) FileSystemCore.getFileSystemManager(workspace.teamRepository()).getFileSystemView(workspace);
        this.commitProblemHandler = commitProblemHandler == null ? CommitDilemmaHandler.getTypedDefault() : commitProblemHandler;
        this.changeSetsCommitted = new HashMap<UUID, IChangeSetHandle>();
        this.changeSet = null;
    }

    /**
     * Returns the set of change sets that were committed
     * by this commit operation.
     * 
     * @return the list of change sets
     */
    public Collection<IChangeSetHandle> getCommittedChangeSets() {
        // A view over the map's values, so it reflects change sets added to the map after this
        // call.
        return changeSetsCommitted.values();
    }
}
