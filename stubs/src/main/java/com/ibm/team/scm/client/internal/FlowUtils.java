// Stand-in for the source-control client library: flows between workspaces and the components known to have flowed along them.
package com.ibm.team.scm.client.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOp;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.flow.FlowTable;

/**
 * A workspace's flow table records, per flow node, the components known to have flowed between
 * them (their sync states). A component in the source but missing from the target is an addition
 * to flow unless it flowed before; one that flowed before and is gone was removed.
 */
public final class FlowUtils {
	private FlowUtils() {
	}

	private static IFlowNodeHandle node(IWorkspaceConnection connection) {
		return (IWorkspaceHandle) connection.getResolvedWorkspace().getItemHandle();
	}

	public static boolean hasDeliverFlow(IWorkspaceConnection source, IWorkspaceConnection target) {
		return source.getFlowTable().getDeliverFlow(node(target)) != null;
	}

	public static boolean hasAcceptFlow(IWorkspaceConnection workspace, IWorkspaceConnection source) {
		return workspace.getFlowTable().getAcceptFlow(node(source)) != null;
	}

	/** @return true when the component is known to have flowed between the workspace and the other */
	public static boolean hasComponentSyncState(IComponentHandle component, IWorkspaceConnection workspace, IWorkspaceConnection other) {
		return ((FlowTable) workspace.getFlowTable()).getComponentSyncStates(node(other)).contains(component.getItemId());
	}

	/** @return the components known to have flowed with the node */
	public static List<IComponentHandle> getComponentsSyncState(IFlowTable flowTable, IWorkspaceHandle node) {
		List<IComponentHandle> result = new ArrayList<>();
		for (UUID id : ((FlowTable) flowTable).getComponentSyncStates(node)) {
			result.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null));
		}
		return result;
	}

	private static void editSyncStates(IWorkspaceConnection workspace, IWorkspaceConnection other, List<IComponentHandle> components, boolean add, IProgressMonitor monitor) throws TeamRepositoryException {
		FlowTable table = (FlowTable) workspace.getFlowTable();
		Set<UUID> states = table.getComponentSyncStates(node(other));
		for (IComponentHandle c : components) {
			if (add) {
				states.add(c.getItemId());
			} else {
				states.remove(c.getItemId());
			}
		}
		workspace.setFlowTable(table, monitor);
	}

	public static void addComponentSyncState(IWorkspaceConnection workspace, IWorkspaceConnection other, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		editSyncStates(workspace, other, List.of(component), true, monitor);
	}

	public static void removeComponentSyncState(IWorkspaceConnection workspace, IWorkspaceConnection other, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		editSyncStates(workspace, other, List.of(component), false, monitor);
	}

	public static void addComponentSyncStates(IWorkspaceConnection workspace, IWorkspaceConnection other, List<IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		editSyncStates(workspace, other, components, true, monitor);
	}

	public static void removeComponentSyncStates(IWorkspaceConnection workspace, IWorkspaceConnection other, List<IComponentHandle> components, IProgressMonitor monitor) throws TeamRepositoryException {
		editSyncStates(workspace, other, components, false, monitor);
	}

	/**
	 * @param allOfSource true to consider the source's components too, not only those given
	 * @return the component ops that bring the workspace's components in line with the source's
	 */
	public static List<IComponentOp> getAcceptComponentSynchronizationOps(boolean allOfSource, Collection<IComponentHandle> components, IWorkspaceConnection source, IWorkspaceConnection workspace, IChangeHistorySyncReport report) throws TeamRepositoryException {
		Set<IComponentHandle> candidates = new LinkedHashSet<>(components);
		List<IComponentHandle> inSource = source.getComponents(), inWorkspace = workspace.getComponents();
		if (allOfSource) {
			candidates.addAll(inSource);
		}
		List<IComponentOp> result = new ArrayList<>();
		for (IComponentHandle c : candidates) {
			boolean there = inSource.contains(c), here = inWorkspace.contains(c);
			boolean flowed = hasComponentSyncState(c, workspace, source);
			if (there && !here && !flowed) {
				result.add(workspace.componentOpFactory().addComponent(c, source, false));
			} else if (!there && here && flowed) {
				result.add(workspace.componentOpFactory().removeComponent(c, false));
			} else if (there && here && report != null && report.getIncomingReplacedComponents().contains(c)) {
				result.add(workspace.componentOpFactory().replaceComponent(c, source, false));
			}
		}
		return result;
	}
}
