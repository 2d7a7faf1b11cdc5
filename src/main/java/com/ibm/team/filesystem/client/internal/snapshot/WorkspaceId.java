/*
 * Names a workspace or stream by its repository and item handle, and builds its snapshot when
 * asked: createSnapshot wraps both in an ItemLocator and passes it, with the monitor, to
 * WorkspaceSnapshot.create, which opens a workspace connection. The constructor is private, so
 * create is the only entry point.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Identifies the snapshot of a workspace or stream. Ids are equal when they name the same item in the same
 * repository.
 */
public class WorkspaceId extends SnapshotId {

	private final ITeamRepository repository;
	private final IWorkspaceHandle handle;

	private WorkspaceId(ITeamRepository repository, IWorkspaceHandle handle) {
		this.repository = repository;
		this.handle = handle;
	}

	public static WorkspaceId create(ITeamRepository repository, IWorkspaceHandle handle) {
		return new WorkspaceId(repository, handle);
	}

	@Override
	protected ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
		return WorkspaceSnapshot.create(ItemLocator.<IWorkspace> create(repository, handle), monitor);
	}

	@Override
	public ITeamRepository getRepository() {
		return repository;
	}

	@Override
	public IItemHandle getIdentifyingHandle() {
		return handle;
	}

	@Override
	public int hashCode() {
		// The hash uses the item id only, which agrees with equals because equal ids always carry
		// the same item id. The handle has to be non-null.
		return handle.getItemId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WorkspaceId))
			return false;
		WorkspaceId other = (WorkspaceId) obj;
		// The repository and the item id must both agree. The same item id under another
		// repository yields an unequal id.
		return repository.equals(other.repository) && handle.sameItemId(other.handle);
	}
}
