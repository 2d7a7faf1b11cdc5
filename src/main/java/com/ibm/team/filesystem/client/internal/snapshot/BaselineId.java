/*
 * Names a baseline by its repository and item handle, and builds the matching snapshot on demand:
 * createSnapshot wraps both in an ItemLocator and passes it, with the caller's monitor, to
 * BaselineSnapshot.create. Instances come only from the static create factory, because the
 * constructor is private.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Identifies the snapshot of a baseline. Ids are equal when they name the same item in the same
 * repository.
 */
public class BaselineId extends SnapshotId {

	private final ITeamRepository repository;
	private final IBaselineHandle handle;

	private BaselineId(ITeamRepository repository, IBaselineHandle handle) {
		this.repository = repository;
		this.handle = handle;
	}

	public static BaselineId create(ITeamRepository repository, IBaselineHandle handle) {
		return new BaselineId(repository, handle);
	}

	@Override
	protected ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
		return BaselineSnapshot.create(ItemLocator.<IBaseline> create(repository, handle), monitor);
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
		// Hashes the item id alone. This stays consistent with equals, because equal ids share an
		// item id. The handle must not be null.
		return handle.getItemId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BaselineId))
			return false;
		BaselineId other = (BaselineId) obj;
		// Both the repository and the item id must match, so the same item id reached through two
		// different repositories gives unequal ids.
		return repository.equals(other.repository) && handle.sameItemId(other.handle);
	}
}
