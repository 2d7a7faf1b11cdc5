/*
 * Collects subcomponents to add to or remove from one parent component over successive calls, then
 * in execute asks the workspace connection to update the component hierarchy. It applies the
 * report from that result locally through an UpdateOperation that processes all updates, with
 * in-sync verification disabled. Adding a component cancels a pending removal of it and the
 * reverse, so each item id stays in at most one of the two maps. getResult returns null until
 * execute has run.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class UpdateSubcomponentOperation extends FileSystemOperation implements IUpdateSubcomponentOperation {

    private IWorkspaceConnection fWorkspaceConnection;
    private IComponentHandle fParentComponent;
    /**
     * Keyed by item id, so a component passed more than once is kept once.
     */
    private Map<UUID, IComponentHandle> fChildrenToAdd;
    private Map<UUID, IComponentHandle> fChildrenToRemove;
    private IChangeSetHandle fPreferredChangeSet;
    private IComponentHierarchyUpdateResult result;

    /**
     * A null handler is replaced by the default update handler.
     */
    public UpdateSubcomponentOperation(UpdateDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? UpdateDilemmaHandler.getDefault() : dilemmaHandler);
        fChildrenToAdd = new HashMap<UUID, IComponentHandle>();
        fChildrenToRemove = new HashMap<UUID, IComponentHandle>();
    }

    @Override
    public UpdateDilemmaHandler getDilemmaHandler() {
        // The constructor passes an UpdateDilemmaHandler to the superclass, and this cast relies
        // on that.
        return (UpdateDilemmaHandler)super.getDilemmaHandler();
    }

    @Override
    public void addSubcomponents(IWorkspaceConnection workspaceConnection, IComponentHandle parentComponent,
            Collection<IComponentHandle> childrenToAdd, IChangeSetHandle preferredChangeset) {
        // The call is rejected if the connection, the parent or a given preferred change set
        // differs from earlier calls.
        if (fWorkspaceConnection != null && (!fWorkspaceConnection.equals(workspaceConnection) ||
                fParentComponent != null && !fParentComponent.sameItemId(parentComponent) ||
                fPreferredChangeSet != null && preferredChangeset != null && !fPreferredChangeSet.sameItemId(preferredChangeset))) {
            throw new IllegalArgumentException("Future calls to addSubcomponents must operate against the same " + //$NON-NLS-1$
                "workspaceConnection/parentComponent/preferredChangeSet"); //$NON-NLS-1$
        }
        // The first call only records its arguments. A null preferred change set on a later call
        // skips the comparison, and the stored value is then replaced with null.
        fWorkspaceConnection = workspaceConnection;
        fParentComponent = parentComponent;
        for (IComponentHandle component : childrenToAdd) {
            fChildrenToAdd.put(component.getItemId(), component);
            fChildrenToRemove.remove(component.getItemId());
        }
        fPreferredChangeSet = preferredChangeset;
    }

    @Override
    public void removeSubcomponents(IWorkspaceConnection workspaceConnection, IComponentHandle parentComponent,
            Collection<IComponentHandle> childrenToRemove, IChangeSetHandle preferredChangeset) {
        if (fWorkspaceConnection != null && (!fWorkspaceConnection.equals(workspaceConnection) ||
                fParentComponent != null && !fParentComponent.sameItemId(parentComponent) ||
                fPreferredChangeSet != null && preferredChangeset != null && !fPreferredChangeSet.sameItemId(preferredChangeset))) {
            throw new IllegalArgumentException("Future calls to removeSubcomponents must operate against the same " + //$NON-NLS-1$
                "workspaceConnection/parentComponent/preferredChangeSet"); //$NON-NLS-1$
        }
        fWorkspaceConnection = workspaceConnection;
        fParentComponent = parentComponent;
        for (IComponentHandle component : childrenToRemove) {
            fChildrenToRemove.put(component.getItemId(), component);
            fChildrenToAdd.remove(component.getItemId());
        }
        fPreferredChangeSet = preferredChangeset;
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Half of the progress goes to the hierarchy update on the server and half to the local
        // update. At least one add or remove call is required first; otherwise
        // fWorkspaceConnection is null here.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        result = fWorkspaceConnection.updateSubcomponentData(fParentComponent, fChildrenToAdd.values(),
            fChildrenToRemove.values(), fPreferredChangeSet, progress.newChild(50));
        // Passes no download listener and no excluded components, so every affected component is
        // considered for the local update.
        UpdateOperation updateOperation = new UpdateOperation(fWorkspaceConnection,
            Collections.singletonList(result.getReport()), UpdateOperation.PROCESS_ALL_UPDATES, getDilemmaHandler(), null);
        disableVerifyInSync(updateOperation);
        updateOperation.run(progress.newChild(50));
    }

    @Override
    public IComponentHierarchyUpdateResult getResult() {
        return result;
    }

}
