/*
 * Namespace covering a whole repository with no workspace, baseline or component. It reports a
 * null component item id, no connection and no context handle. It handles auditables and simple
 * items but not versionables, and it builds its item context as a RepositoryContext over the
 * repository. Identity rests on the repository alone, and create returns the remembered instance
 * when the same repository is asked for twice in a row.
 */
package com.ibm.team.filesystem.client.internal.namespace;

import com.ibm.team.filesystem.client.internal.namespace.impl.RepositoryContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

public final class RepositoryNamespace extends ItemNamespace {
	private ITeamRepository repo;

	private RepositoryNamespace(final ITeamRepository repo) {
		this.repo = repo;
	}

	@Override
	public ItemId<IComponent> fetchComponentId(final IProgressMonitor monitor) {
		// Returns a null component item rather than null, so callers still receive an ItemId even
		// though no component applies.
		return ItemId.getNullItem(IComponent.ITEM_TYPE);
	}

	@Override
	public IConnection getConnection(final IProgressMonitor monitor) throws TeamRepositoryException {
		return null;
	}

	@Override
	public IItemContext createContext(final IProgressMonitor monitor) throws TeamRepositoryException {
		return new RepositoryContext(getRepository());
	}

	@Override
	public boolean hasConnection() {
		return false;
	}

	@Override
	public IContextHandle getContextHandle() {
		return null;
	}

	@Override
	public boolean hasVersionableTree() {
		return false;
	}

	@Override
	public ITeamRepository getRepository() {
		return repo;
	}

	@Override
	public boolean handlesAuditables() {
		return true;
	}

	@Override
	public boolean handlesSimpleItems() {
		return true;
	}

	@Override
	public boolean handlesVersionables() {
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based hash over the repository only; for example, a repository hash of 5
		// gives 31*1+5 = 36.
		result = prime * result + ((repo == null) ? 0 : repo.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RepositoryNamespace other = (RepositoryNamespace) obj;
		if (repo == null) {
			if (other.repo != null)
				return false;
		} else if (!repo.equals(other.repo))
			return false;
		return true;
	}

	public static RepositoryNamespace create(final ITeamRepository repo) {
		// Rejects null up front, and the constructor is private, so every instance has a non-null
		// repository.
		if (repo == null)
			throw new NullPointerException();
		return (RepositoryNamespace) commonNamespace(new RepositoryNamespace(repo));
	}

}
