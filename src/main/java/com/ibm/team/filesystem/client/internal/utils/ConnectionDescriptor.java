/*
 * Identifies a workspace or baseline connection by repository id, repository uri and context
 * handle, and resolves the live repository and connection from them on demand. A descriptor built
 * from a live connection fills both caches at once, while one built from bare identifiers defers
 * each lookup until getTeamRepository or getConnection is called. Each cache is filled once and
 * then reused. Equality and hashing use only the context handle's item id and the repository id.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ConnectionDescriptor {

	public final String uri;
	public final UUID id;
	public final IContextHandle connectionHandle;
	private ITeamRepository repo;
	private IConnection connection;

	/**
	 * Rejects any connection that is neither a workspace nor a baseline connection, and takes the
	 * repository and context handle from it so no later lookup is needed.
	 */
	public ConnectionDescriptor(IConnection connection) {
		if (!(connection instanceof IWorkspaceConnection || connection instanceof IBaselineConnection)) {
			throw new IllegalArgumentException();
		}
		repo = connection.teamRepository();
		uri = repo.getRepositoryURI();
		id = repo.getId();
		this.connection = connection;
		connectionHandle = connection.getContextHandle();
	}

	/**
	 * Each argument must be non-null and the handle a workspace or baseline handle; the repository
	 * and connection are looked up later.
	 */
	public ConnectionDescriptor(UUID id, String uri, IContextHandle connection) {
		if (id == null) {
			throw new IllegalArgumentException();
		}
		if (uri == null) {
			throw new IllegalArgumentException();
		}
		if (!(connection instanceof IWorkspaceHandle || connection instanceof IBaselineHandle)) {
			throw new IllegalArgumentException();
		}
		this.uri = uri;
		this.id = id;
		connectionHandle = connection;
	}

	/**
	 * Looks the repository up by uri and id on the first call and keeps it for later calls.
	 */
	public ITeamRepository getTeamRepository() {
		if (repo == null) {
			repo = RepositoryUtils.getTeamRepository(uri, id);
		}
		return repo;
	}

	public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
		// Sets aside ten units of work for the lookup; done is called even when the cached
		// connection is returned, so the caller's monitor is completed either way.
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		if (connection == null) {
			IWorkspaceManager wsManager = SCMPlatform.getWorkspaceManager(getTeamRepository());
			// The handle type chooses the manager call; the constructors admit only these two
			// handle kinds.
			if (connectionHandle instanceof IWorkspaceHandle) {
				connection = wsManager.getWorkspaceConnection((IWorkspaceHandle) connectionHandle, progress);
			} else if (connectionHandle instanceof IBaselineHandle) {
				connection = wsManager.getBaselineConnection((IBaselineHandle) connectionHandle, progress);
			}
		}
		progress.done();
		return connection;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the handle's item id and the repository id, for example 31*(31*1 + handleHash)
		// + idHash; the uri plays no part, matching equals.
		result = prime * result + ((connectionHandle == null) ? 0 : connectionHandle.getItemId().hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a plain ConnectionDescriptor never equals a
		// ConfigurationDescriptor for the same connection.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ConnectionDescriptor other = (ConnectionDescriptor) obj;
		// Handles are compared by item id, so two distinct handle objects for the same workspace
		// or baseline count as equal.
		if (connectionHandle == null) {
			if (other.connectionHandle != null) {
				return false;
			}
		} else if (!connectionHandle.sameItemId((IItemHandle) other.connectionHandle)) {
			return false;
		}
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
