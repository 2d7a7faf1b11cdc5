/*
 * Names a baseline set by its repository and item handle, and builds its snapshot lazily:
 * createSnapshot wraps both in an ItemLocator and hands it, with the caller's monitor, to
 * BaselineSetSnapshot.create. The private constructor leaves the static create method as the only
 * way to obtain an instance.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Identifies the snapshot of a baseline set (snapshot). Ids are equal when they name the same item in the same
 * repository.
 */
public class BaselineSetId extends SnapshotId {

	private final ITeamRepository repository;
	private final IBaselineSetHandle handle;

	private BaselineSetId(ITeamRepository repository, IBaselineSetHandle handle) {
		this.repository = repository;
		this.handle = handle;
	}

	public static BaselineSetId create(ITeamRepository repository, IBaselineSetHandle handle) {
		return new BaselineSetId(repository, handle);
	}

	@Override
	protected ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
		return BaselineSetSnapshot.create(ItemLocator.<IBaselineSet> create(repository, handle), monitor);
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
		// Only the item id feeds the hash. That is enough for equals, since ids it treats as equal
		// always have the same item id. A null handle would fail here.
		return handle.getItemId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BaselineSetId))
			return false;
		BaselineSetId other = (BaselineSetId) obj;
		// A match needs the same repository and the same item id. An equal item id in another
		// repository does not make the ids equal.
		return repository.equals(other.repository) && handle.sameItemId(other.handle);
	}
}
