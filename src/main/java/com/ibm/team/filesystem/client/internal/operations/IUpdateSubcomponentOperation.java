/*
 * Declares an operation that adds or removes child components under a component in a workspace,
 * placing each change relative to a given change set, and then exposes the hierarchy update result
 * the run produced.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;

import java.util.Collection;

public interface IUpdateSubcomponentOperation extends IFileSystemOperation {
    void addSubcomponents(IWorkspaceConnection workspaceConnection, IComponentHandle component, Collection<IComponentHandle> children, IChangeSetHandle insertAfter);
    void removeSubcomponents(IWorkspaceConnection workspaceConnection, IComponentHandle component, Collection<IComponentHandle> children, IChangeSetHandle moveIntoHandle);
    IComponentHierarchyUpdateResult getResult();
}
