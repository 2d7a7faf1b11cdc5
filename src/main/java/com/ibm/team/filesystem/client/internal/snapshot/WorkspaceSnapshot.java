/*
 * Presents a workspace or stream as a snapshot by holding one open workspace connection and
 * answering every query from it. The name, repository, context handle and history reference come
 * straight from the connection, while namespaces and per-component contexts are built from its
 * component list. create opens the connection once, so the later calls work through that same
 * connection. A component absent from the workspace yields an empty namespace rather than an
 * error.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.EmptyNamespace;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Snapshot of a workspace (or stream): each of its components is read through a live context of
 * the workspace.
 */
public class WorkspaceSnapshot extends ContextSnapshot {

	private final IWorkspaceConnection connection;

	private WorkspaceSnapshot(IWorkspaceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Opens the workspace connection up front, like the baseline snapshot does.
	 */
	public static ISnapshot create(ItemLocator<IWorkspace> id, IProgressMonitor monitor) throws TeamRepositoryException {
		// All 100 ticks go to opening the connection, which is the only work done here.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		return new WorkspaceSnapshot(SCMPlatform.getWorkspaceManager(id.getRepository()).getWorkspaceConnection((IWorkspaceHandle) id.toHandle(),
				progress.newChild(100)));
	}

	public IWorkspaceConnection getConnection() {
		return connection;
	}

	@Override
	public ITeamRepository getRepository() {
		return connection.teamRepository();
	}

	@Override
	public String getName() {
		return connection.getName();
	}

	@Override
	public IContextHandle getContextHandle() {
		return connection.getContextHandle();
	}

	@Override
	public IHistoryReference getHistoryReference() {
		// The resolved workspace's item handle serves as the history reference. The cast assumes
		// that the handle implements IHistoryReference.
		return (IHistoryReference) connection.getResolvedWorkspace().getItemHandle();
	}

	@Override
	public ItemNamespace getNamespaceFor(ItemId<IComponent> component, IProgressMonitor monitor) throws TeamRepositoryException {
		// A component that is not in the workspace gets an empty namespace in the same repository,
		// so callers can still compare against it.
		if (ConnectionUtil.hasComponent(connection, component))
			return WorkspaceNamespace.create(connection, (IComponentHandle) component.toHandle());
		return EmptyNamespace.create(connection.teamRepository(), component);
	}

	@Override
	public Set<ItemNamespace> getNamespaces(IProgressMonitor monitor) throws TeamRepositoryException {
		// Builds one namespace for each component currently in the workspace. The monitor is not
		// consulted.
		Set<ItemNamespace> result = new HashSet<ItemNamespace>();
		for (IComponentHandle component : connection.getComponents())
			result.add(WorkspaceNamespace.create(connection, component));
		return result;
	}

	@Override
	public Map<ItemId<IComponent>, IItemContext> getContexts(IProgressMonitor monitor) throws TeamRepositoryException {
		Map<ItemId<IComponent>, IItemContext> result = new HashMap<ItemId<IComponent>, IItemContext>();
		// One tick per component, each handed to the context creation below. For three components,
		// each context gets a third of the progress.
		SubMonitor progress = SubMonitor.convert(monitor, connection.getComponents().size());
		for (IComponentHandle component : connection.getComponents()) {
			// Keyed by component item id, so a lookup with any handle of the same component finds
			// its context.
			ItemId<IComponent> componentId = new ItemId<IComponent>(component);
			result.put(componentId, WorkspaceContext.create(connection, componentId, progress.newChild(1)));
		}
		return result;
	}
}
