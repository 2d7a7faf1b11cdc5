/*
 * Identifies items by a repository, a workspace UUID and a component UUID. It reports itself as
 * connected, tree-shaped and handling versionables only. The workspace connection is resolved from
 * the repository and workspace id on request. The item context is built by taking a snapshot of
 * the workspace and asking it for the component's context. Every create overload ends in the
 * private constructor wrapped by commonNamespace. Because equals and hashCode cover all three
 * fields, the instance reuse and the shared context cache treat namespaces with the same three
 * values as one.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.era.EraDescriptor;
import com.ibm.team.filesystem.client.internal.namespace.impl.EraContext;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An ItemNamespace implementation that represents an IWorkspace within some
 * IComponent
 * 
 */
public final class WorkspaceNamespace extends ItemNamespace {
	private UUID workspaceId;
	private UUID componentId;
	private ITeamRepository repo;

	private WorkspaceNamespace(ITeamRepository repository, UUID workspaceId, UUID componentId) {
		this.workspaceId = workspaceId;
		this.componentId = componentId;
		this.repo = repository;
	}

	public ITeamRepository getRepository() {
		return repo;
	}
	
	/**
	 * Get the component id of this namespace
	 */
	public ItemId<IComponent> getComponentId() {
		// Builds a new ItemId on each call from the stored UUID; no handle or connection is
		// involved.
		return new ItemId<IComponent>(IComponent.ITEM_TYPE, componentId);
	}

	/**
	 * Get the workspace id of this namespace
	 */
	public ItemId<IWorkspace> getWorkspaceId() {
		return new ItemId<IWorkspace>(IWorkspace.ITEM_TYPE, workspaceId);
	}

	public ItemId<IComponent> fetchComponentId(final IProgressMonitor monitor) {
		return getComponentId();
	}

	public IConnection getConnection(final IProgressMonitor monitor) throws TeamRepositoryException {
		return getWorkspaceConnection(monitor);
	}
	
	public IWorkspaceConnection getWorkspaceConnection(final IProgressMonitor monitor) throws TeamRepositoryException {
		// Resolves the connection on each call through ConnectionUtil, from the repository and a
		// handle rebuilt from the workspace UUID; nothing is stored on the namespace.
		return ConnectionUtil.getConnection(getRepository(), (IWorkspaceHandle)getWorkspaceId().toHandle(), monitor);
	}

	public IContextHandle getContextHandle() {
		return (IContextHandle)IWorkspace.ITEM_TYPE.createItemHandle(workspaceId, null);
	}

	public IItemContext createContext(final IProgressMonitor monitor) throws TeamRepositoryException {
		// Progress is split into 100 ticks: 34 for loading the snapshot and 66 for resolving the
		// component context.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			final SnapshotId snapshotId = WorkspaceId.create(getRepository(), (IWorkspaceHandle)getWorkspaceId().toHandle());
			final ISnapshot snapshot = snapshotId.getSnapshot(progress.newChild(34));
			final IItemContext context = snapshot.getContextFor(getComponentId(), progress.newChild(66));
			return context;
		} catch(ItemNotFoundException e) {
			return new EraContext(EraDescriptor.createEmptyEra(repo, getComponentId()), Messages.WorkspaceNamespace_0);
		}
	}

	public boolean hasConnection() {
		return true;
	}

	public boolean hasVersionableTree() {
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same 31-based scheme over all three fields, with null counting as 0; for
		// example, field hashes 1, 2 and 3 give ((31+1)*31+2)*31+3 = 30817.
		result = prime * result + ((componentId == null) ? 0 : componentId.hashCode());
		result = prime * result + ((repo == null) ? 0 : repo.hashCode());
		result = prime * result + ((workspaceId == null) ? 0 : workspaceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkspaceNamespace other = (WorkspaceNamespace) obj;
		if (componentId == null) {
			if (other.componentId != null)
				return false;
		} else if (!componentId.equals(other.componentId))
			return false;
		if (repo == null) {
			if (other.repo != null)
				return false;
		} else if (!repo.equals(other.repo))
			return false;
		if (workspaceId == null) {
			if (other.workspaceId != null)
				return false;
		} else if (!workspaceId.equals(other.workspaceId))
			return false;
		return true;
	}

	public boolean handlesAuditables() {
		return false;
	}
	
	public boolean handlesSimpleItems() {
		return false;
	}
	
	public boolean handlesVersionables() {
		return true;
	}
	
	/**
	 * Skips the null checks that the other overloads make, so a null UUID or repository is stored
	 * as given.
	 */
	public static WorkspaceNamespace create(ITeamRepository repository, UUID workspaceId, UUID componentId) {
		return (WorkspaceNamespace) commonNamespace(new WorkspaceNamespace(repository, workspaceId, componentId));
	}
	
	public static WorkspaceNamespace create(ITeamRepository repo, ItemId<IWorkspace> workspace, ItemId<IComponent> component) {
		if(repo == null || workspace == null || component == null) 
			throw new NullPointerException();
		return (WorkspaceNamespace) commonNamespace(new WorkspaceNamespace(repo, workspace.getItemUUID(), component.getItemUUID()));
	};
	
	public static WorkspaceNamespace create(IWorkspaceConnection workspace, IComponentHandle component) {
		if(workspace == null || component == null)
			throw new NullPointerException();
		// The inner create already passes through commonNamespace, so the outer call normally
		// finds that same instance as the last one created and returns it unchanged.
		return (WorkspaceNamespace) commonNamespace(create(workspace.teamRepository(), new ItemId<IWorkspace>(workspace.getResolvedWorkspace()), new ItemId<IComponent>(component)));
	}
	
	public static ItemNamespace create(IWorkspaceHandle workspace, IComponentHandle component) {
		// Looks up the repository from the workspace handle itself before delegating to the
		// three-argument handle overload.
		return create(ClientRepositoryUtil.getRepository(workspace), workspace, component);
	}
	
	public static ItemNamespace create(ITeamRepository repository, IWorkspaceHandle workspace, IComponentHandle component) {
		if(workspace == null || component == null || repository == null) 
			throw new NullPointerException();
		// Reads the UUIDs directly from the handles; the declared return type is ItemNamespace,
		// but equals compares classes, so the result is always a WorkspaceNamespace.
		return commonNamespace(new WorkspaceNamespace(repository, workspace.getItemId(), component.getItemId()));
	}
}
