/*
 * Collects, during a workspace update, which change sets, baselines and component additions,
 * removals and replacements went into each workspace, and answers queries about them afterwards.
 * The three record methods fetch full items from the repository where needed and file each item
 * under its workspace connection and component item id. Each also registers the component through
 * recordModifiedComponent, which feeds the affected-components and connections queries. Repository
 * failures and unknown component ops are never thrown; they are gathered into one lazily created
 * MultiStatus. The same object acts as reporter and report, so queries reflect whatever has been
 * recorded so far.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;

/**
 * This class is the workhorse for implementing the {@link IWorkspaceUpdateReporter} and
 * {@link IWorkspaceUpdateReport} interfaces.
 * 
 */
public class WorkspaceUpdateReport implements IWorkspaceUpdateReport, IWorkspaceUpdateReporter {
	/**
	 * Kind of the last component op recorded for a component; a later op for the same component id
	 * replaces the earlier one in changedComps.
	 */
	private enum ComponentChangeType {
		ADDITION,
		REMOVED,
		REPLACED;
	}
	
	/**
	 * Stays null until the first failure or unknown op is recorded; after that every further
	 * status is appended to the same MultiStatus.
	 */
	MultiStatus errors = null;

	/**
	 * Keyed by workspace, then component item id, so recording the same component twice leaves one
	 * entry; this map alone decides which workspaces getConnections lists and which components
	 * getAffectedComponents returns.
	 */
	HashMap<IWorkspaceConnection, Map<UUID, IComponentHandle>> workspacesAndComponents =
	    new HashMap<IWorkspaceConnection, Map<UUID, IComponentHandle>>();
    Map<IWorkspaceConnection, Map<UUID, List<IChangeSetHandle>>> acceptedChangeSets =
        new HashMap<IWorkspaceConnection, Map<UUID, List<IChangeSetHandle>>>();

    Map<IWorkspaceConnection, Map<UUID, List<IBaselineHandle>>> acceptedBaselines =
        new HashMap<IWorkspaceConnection, Map<UUID, List<IBaselineHandle>>>();

    Map<IWorkspaceConnection, Map<UUID, ComponentChangeType>> changedComps = 
        new HashMap<IWorkspaceConnection, Map<UUID, ComponentChangeType>>();
    
    /**
     * Shared lookup for the change set and baseline lists; a missing workspace or component yields
     * an immutable empty list, otherwise the stored list itself is returned rather than a copy.
     */
    private <T> List<T> getItems(Map<IWorkspaceConnection, Map<UUID, List<T>>> group, IWorkspaceConnection ws, IComponentHandle comp) {
        Map<UUID, List<T>> itemsForWs = group.get(ws);
        if (itemsForWs == null) {
            return Collections.emptyList();
        }
        
        List<T> items = itemsForWs.get(comp.getItemId());
        if (items == null) {
            return Collections.emptyList();
        }
        
        return items;
    }
    
	/**
	 * @see IWorkspaceUpdateReport#getAcceptedChanges(IWorkspaceConnection, IComponentHandle)
	 */
    public List<IChangeSetHandle> getAcceptedChanges(IWorkspaceConnection ws, IComponentHandle comp) {
        return getItems(acceptedChangeSets, ws, comp);
	}

	/**
     * @see IWorkspaceUpdateReport#getBaselines(IWorkspaceConnection, IComponentHandle)
	 */
	public List<IBaselineHandle> getBaselines(IWorkspaceConnection ws, IComponentHandle comp) {
        return getItems(acceptedBaselines, ws, comp);
	}

	/**
	 * @see IWorkspaceUpdateReport#getAffectedComponents(IWorkspaceConnection)
	 */
	public List<IComponentHandle> getAffectedComponents(IWorkspaceConnection ws) {
		ArrayList<IComponentHandle> toReturn = new ArrayList<IComponentHandle>();
        // Returns an empty list for a workspace that never had a change set, baseline or
        // component op recorded, since no entry exists for it here.
        Map<UUID, IComponentHandle> components = workspacesAndComponents.get(ws);
        if (components != null) {
            toReturn.addAll(components.values());
        }
		return toReturn;
	}

	/**
	 * @see IWorkspaceUpdateReport#isRemovedComponent(IWorkspaceConnection, IComponentHandle)
	 */
	public boolean isRemovedComponent(IWorkspaceConnection ws, IComponentHandle componentHandle) {
		// A component counts as removed only if its recorded op is a deletion; an addition, a
		// replacement or no recorded op gives false.
		Map<UUID, ComponentChangeType> changed = changedComps.get(ws);
        if (changed != null && changed.containsKey(componentHandle.getItemId())) {
			return ComponentChangeType.REMOVED.equals(changed.get(componentHandle.getItemId()));
		}
		return false;
	}

	/**
	 * Returns the key set view of workspacesAndComponents, so a workspace appears only once some
	 * component was recorded for it, even if recordChangeSets already created an entry for it with
	 * an empty list.
	 */
	public Collection<IWorkspaceConnection> getConnections() {
		return workspacesAndComponents.keySet();
	}

    public void recordChangeSets(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsToAccept, IProgressMonitor mon) {
        try {
            // Full items are fetched so that getComponent can be read from each change set; a
            // repository error here or in getComponents is recorded and ends the call before any
            // change set is filed.
            List<IChangeSet> changes = workspace.teamRepository().itemManager().fetchCompleteItems(changeSetsToAccept, 0, mon);
            Map<UUID, List<IChangeSetHandle>> components = acceptedChangeSets.get(workspace);
            if (components == null) {
                // The component count of the workspace only sizes the new map.
                components = new HashMap<UUID, List<IChangeSetHandle>>(workspace.getComponents().size());
                acceptedChangeSets.put(workspace, components);
            }
            
            for (IChangeSet cs : changes) {
                UUID compId = cs.getComponent().getItemId();
                List<IChangeSetHandle> changesInComponent = components.get(compId);
                
                // The first change set seen for a component creates its list and registers the
                // component as affected, so recordModifiedComponent runs once per new component
                // rather than once per change set.
                if (changesInComponent == null) {
                    changesInComponent = new ArrayList<IChangeSetHandle>(changes.size());
                    components.put(compId, changesInComponent);
                    
                    recordModifiedComponent(workspace, cs.getComponent());
                }
                
                // Appends the fetched change set to the list for its component; for example, three
                // change sets in one component leave one list of three.
                CollectionUtil.addToMapOfLists(components, cs.getComponent().getItemId(), cs);
            }
        } catch (TeamRepositoryException e) {
            record(e);
        }
    }

    public void recordBaselines(IWorkspaceConnection workspace, List<IBaselineHandle> baselinesToAccept, IProgressMonitor mon) {
        List<IBaseline> baselines;
        Map<UUID, List<IBaselineHandle>> components;
        
        try {
            // A fetch or getComponents failure is recorded and the method returns, so no baseline
            // is filed and no component is marked affected.
            baselines = workspace.teamRepository().itemManager().fetchCompleteItems(
                    baselinesToAccept, 0, mon);
            
            components = acceptedBaselines.get(workspace);
            if (components == null) {
                components = new HashMap<UUID, List<IBaselineHandle>>(workspace.getComponents().size());
                acceptedBaselines.put(workspace, components);
            }
        } catch (TeamRepositoryException e) {
            record(e);
            return;
        } 
        
        // Unlike change sets, each baseline re-registers its component; the put in
        // recordModifiedComponent keeps repeats to one entry.
        for (IBaseline baseline : baselines) {
            CollectionUtil.addToMapOfLists(components, baseline.getComponent().getItemId(), baseline);
            recordModifiedComponent(workspace, baseline.getComponent());
        }
    }

    public void recordComponentOps(IWorkspaceConnection workspace, List<IFlowNodeConnection.IComponentOp> componentOps) {
        Map<UUID, ComponentChangeType> components;
        try {
            // The map for this workspace is created before any op is examined; only the
            // getComponents sizing call can throw here.
            components = changedComps.get(workspace);
            if (components == null) {
                components = new HashMap<UUID, ComponentChangeType>(workspace.getComponents().size());
                changedComps.put(workspace, components);
            }
        } catch (TeamRepositoryException e) {
            record(e);
            return;
        }
        
        for (IFlowNodeConnection.IComponentOp op : componentOps) {
            ComponentChangeType type;
            // Ops are classified by subtype; an op matching none of the three is recorded as an
            // ERROR status and skipped, so its component is neither typed nor marked affected.
            if (op instanceof IFlowNodeConnection.IComponentAdditionOp) {
                type = ComponentChangeType.ADDITION;
            } else if (op instanceof IFlowNodeConnection.IComponentDeletionOp) {
                type = ComponentChangeType.REMOVED;
            } else if (op instanceof IFlowNodeConnection.IComponentReplacementOp) {
                type = ComponentChangeType.REPLACED;
            } else {
                IStatus warning = FileSystemStatusUtil.getStatusFor(
                		IStatus.ERROR, 
                		NLS.bind("Unknown component op type: {0}", op.getClass().getSimpleName()), 
                		null);
                record(warning);
                continue;
            }
            // Put overwrites, so for a component deleted and then added in one list, ADDITION is
            // what remains.
            components.put(op.getComponent().getItemId(), type);
            recordModifiedComponent(workspace, op.getComponent());
        }
    }
    
    private void recordModifiedComponent(IWorkspaceConnection workspace, IComponentHandle component) {
        Map<UUID, IComponentHandle> components = workspacesAndComponents.get(workspace);
        if (components == null) {
            components = new HashMap<UUID, IComponentHandle>();
            workspacesAndComponents.put(workspace, components);
        }
        components.put(component.getItemId(), component);
    }
    
    private void record(TeamRepositoryException e) {
        record(FileSystemStatusUtil.getStatusFor(e));
    }
    
    /**
     * Every status, whether from an exception or an unknown op, becomes a child of one MultiStatus
     * created on first use with code -1.
     */
    private void record(IStatus status) {
        if (errors == null) {
            errors = new MultiStatus("com.ibm.team.filesystem.client", -1,
                    Messages.WorkspaceUpdateReport_ERROR_STORING_REPORT, null);
        }
        errors.add(status);
    }

    /**
     * Reporter and report are the same object, so the returned report keeps changing if more is
     * recorded afterwards.
     */
    public IWorkspaceUpdateReport getReport() {
        return this;
    }
}
