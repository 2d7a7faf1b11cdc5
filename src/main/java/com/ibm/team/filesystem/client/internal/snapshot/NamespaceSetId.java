/*
 * Identifies a snapshot by a set of namespaces plus their repository, so an equal set in the same
 * repository finds the same cached snapshot through SnapshotId.getSnapshot. createSnapshot turns
 * the id into an unnamed NamespaceSetContext, and a single-namespace set can also supply that
 * namespace's connection.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class NamespaceSetId extends SnapshotId {

	private Set<ItemNamespace> namespaces;
	private ITeamRepository repository;

	
	private NamespaceSetId(ITeamRepository repository, Set<ItemNamespace> namespaces) {
		this.repository = repository;
		this.namespaces = namespaces;
	}
	
	/**
	 * Wraps one namespace in a singleton set and takes the repository from that namespace.
	 */
	public static NamespaceSetId create(ItemNamespace namespace) {
		return new NamespaceSetId(namespace.getRepository(), Collections.singleton(namespace));
	}
	
	public static NamespaceSetId create(ITeamRepository repository, Set<ItemNamespace> namespaces) {
		return new NamespaceSetId(repository, namespaces);
	}
	
	
	/**
	 * Callers get a read-only view of the stored set, so they cannot add or remove namespaces
	 * through it.
	 */
	public Set<ItemNamespace> getNamespaces() {
		return Collections.unmodifiableSet(namespaces);
	}
	
	@Override
	public boolean isEmpty() {
		return namespaces.isEmpty();
	}

	/**
	 * No item handle identifies this kind of id, so callers receive null.
	 */
	@Override
	public IItemHandle getIdentifyingHandle() {
		return null;
	}
	
	/**
	 * Hashes the same two fields that equals compares, which keeps the pair consistent for use as
	 * a cache key; a null field counts as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((namespaces == null) ? 0 : namespaces.hashCode());
		result = prime * result + ((repository == null) ? 0 : repository.hashCode());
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
		NamespaceSetId other = (NamespaceSetId) obj;
		if (namespaces == null) {
			if (other.namespaces != null)
				return false;
		} else if (!namespaces.equals(other.namespaces))
			return false;
		if (repository == null) {
			if (other.repository != null)
				return false;
		} else if (!repository.equals(other.repository))
			return false;
		return true;
	}

	@Override
	public ISnapshot createSnapshot(IProgressMonitor progress) throws TeamRepositoryException {
		return NamespaceSetContext.create(repository, namespaces, progress);
	}
	
	/**
	 * Only a one-element set has a connection to return; an empty or larger set gives null.
	 */
	@Override
	public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		if (namespaces.size() == 1) {
			return namespaces.iterator().next().getConnection(monitor);
		}
		return null;
	}
	
	@Override
	public ITeamRepository getRepository() {
		return repository;
	}
}
