/*
 * Rolls a team workspace back to the component state recorded by a history reference. It asks the
 * workspace manager for the components in that history, then walks the workspace's own components:
 * each one in scope is replaced from the history if the history has it, or removed if not.
 * Components left over in the history are then added. The replace, remove and add steps are
 * inherited from the superclass.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.IWorkspaceRollbackOperation;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.WorkspaceManager;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentReference;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This operation is used to handle the job of rolling back sub-parts of team workspaces
 */
public class WorkspaceRollbackOperation extends WorkspaceUpdateOperation implements IWorkspaceRollbackOperation {

    public WorkspaceRollbackOperation(WorkspaceUpdateDilemmaHandler handler) {
        super(handler);
    }

    public void rollback(IWorkspaceConnection workspace, ITeamRepository repository, IHistoryReference historyRef, List<? extends IComponentHandle> filter, IProgressMonitor monitor) throws TeamRepositoryException {
        // Only the workspace and history reference are checked here; repository is passed on to
        // the platform lookup unchecked.
        if (workspace == null || historyRef == null)
            throw new IllegalArgumentException();
        
        try {
            // Component ids from the filter; a null or empty filter leaves this set empty, which
            // puts every workspace component in scope.
            Set<UUID> filterSet = new HashSet<UUID>();
            if (filter != null) {
                for (IComponentHandle handle : filter) {
                    filterSet.add(handle.getItemId());
                }
            }
            
            WorkspaceManager workspaceManager = (WorkspaceManager) SCMPlatform.getWorkspaceManager(repository);
            // The same filter is passed to the history lookup as an array, empty when no filter is
            // given.
            final IComponentHandle[] componentFilter = filter != null ? filter.toArray(new IComponentHandle[filter.size()]) : new IComponentHandle[0];
            IHistoryReferenceDescription historyDescription = workspaceManager.getHistoryDescription(historyRef, componentFilter, monitor);
            Set<UUID> componentsInSource = new HashSet<UUID>();
            for (IComponentReference handle : historyDescription.getComponents()) { 
                componentsInSource.add(handle.getComponent().getItemId());
            }
            
            Iterator<IComponentHandle> iter = workspace.getComponents().iterator();
            while (iter.hasNext()) {
                IComponentHandle handle = iter.next();   
                // For example, with filter {A} and workspace {A, B}, only A is considered and B is
                // left as it is.
                if (filterSet.isEmpty() || filterSet.contains(handle.getItemId())) {
                    UUID itemId = handle.getItemId();     
                    if (componentsInSource.contains(itemId)) {
                        replaceComponent(workspace, historyRef, handle);
                        // Removing matched ids leaves only history components that are not yet in
                        // the workspace, so the loop below adds each of them once.
                        componentsInSource.remove(itemId);
                    } else 
                        removeComponent(workspace, handle);
                }
            }
            if (!componentsInSource.isEmpty()) {
                for (UUID itemId : componentsInSource) {
                    // The handle is built from the item id alone, with null passed as the state
                    // id.
                    IComponentHandle handle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null);
                    addComponent(workspace, historyRef, handle);
                }
            }
        } finally {
            // Runs even when a step throws, so the monitor is always ended.
            monitor.done();
        }
        
    }

}
