/*
 * Bundles a repository id, a connection handle and a component handle as an immutable
 * configuration descriptor that can serve as a map or set key. Equality and hashing use the item
 * ids of the handles, so two handle objects for the same items compare equal.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public class RepoIdConnectionComponentTriple implements IConfigurationDescriptor {
	
	private final UUID repositoryId;
	private final IContextHandle connectionHandle;
	private final IComponentHandle componentHandle;

	public RepoIdConnectionComponentTriple(UUID repositoryId, IContextHandle connection, IComponentHandle component) {
		this.repositoryId=repositoryId;
		this.connectionHandle=connection;
		this.componentHandle=component;
	}
	
	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	public IContextHandle getConnectionHandle() {
		return connectionHandle;
	}

	public UUID getRepositoryId() {
		return repositoryId;
	}

	
	/**
	 * Hashes item ids rather than the handle objects, to match equals, which compares handles with
	 * sameItemId; a null field adds 0.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((componentHandle == null) ? 0 : componentHandle.getItemId().hashCode());
		result = prime * result + ((connectionHandle == null) ? 0 : connectionHandle.getItemId().hashCode());
		result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		RepoIdConnectionComponentTriple other = (RepoIdConnectionComponentTriple) obj;
		if (componentHandle == null) {
			if (other.componentHandle != null)
				return false;
		} else if (!componentHandle.sameItemId(other.componentHandle))
			return false;
		if (connectionHandle == null) {
			if (other.connectionHandle != null)
				return false;
		} else if (!connectionHandle.sameItemId(other.connectionHandle))
			return false;
		if (repositoryId == null) {
			if (other.repositoryId != null)
				return false;
		} else if (!repositoryId.equals(other.repositoryId))
			return false;
		return true;
	}
	
	
}
