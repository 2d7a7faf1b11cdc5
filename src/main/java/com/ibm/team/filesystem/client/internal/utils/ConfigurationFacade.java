/*
 * Pairs a connection with one component to identify that component's configuration in a workspace
 * or a baseline. The configuration is resolved on first request and cached. Only the baseline
 * constructor fills it in up front. Equality and hashing add the component's item id to what the
 * superclass compares, so descriptors for different components of the same connection stay
 * distinct in sets and maps.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConfigurationFacade extends ConnectionFacade implements IConfigurationDescriptor {
	private final IComponentHandle componentHandle;
	/**
	 * Cache for getConfiguration.
	 */
	private IConfiguration configuration;
	
	public ConfigurationFacade(ITeamRepository repo, ISharingDescriptor sharingDesc) {
		super(repo, sharingDesc.getConnectionHandle());
		this.componentHandle = sharingDesc.getComponent();
	}
	
	public ConfigurationFacade(IConnection connection, IComponentHandle component) {
		super(connection);
		this.componentHandle = component;
	}
	
	public ConfigurationFacade(IBaselineConnection connection) {
		super(connection);
		this.componentHandle = connection.getComponent();
		this.configuration = connection.configuration();
	}
	
	public ConfigurationFacade(ITeamRepository repo,
			IContextHandle connection, IComponentHandle component) {
		super(repo, connection);
		this.componentHandle = component;
	}

	public IConfiguration getConfiguration(IProgressMonitor monitor) throws TeamRepositoryException {
		// Resolves through the connection's type; for a connection that is neither a workspace nor
		// a baseline, the cache stays null and the lookup is repeated on every call.
		if (configuration == null) {
			IConnection c = getConnection(monitor);
			if (c instanceof IWorkspaceConnection) {
				configuration = ((IWorkspaceConnection) c).configuration(componentHandle);
			} else if (c instanceof IBaselineConnection) {
				configuration = ((IBaselineConnection) c).configuration();
			}
		}
		return configuration;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the item id rather than the handle object, matching the sameItemId comparison in
		// equals.
		result = prime * result + ((componentHandle == null) ? 0 : componentHandle.getItemId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class check, so an instance of a subclass never equals one of this class.
		if (getClass() != obj.getClass())
			return false;
		ConfigurationFacade other = (ConfigurationFacade) obj;
		// Two null components are equal; otherwise the components are equal when their item ids
		// match.
		if (componentHandle == null) {
			if (other.componentHandle != null)
				return false;
		} else if (!componentHandle.sameItemId(other.componentHandle))
			return false;
		return true;
	}

	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	public UUID getRepositoryId() {
		return this.id;
	}

	public IContextHandle getConnectionHandle() {
		return this.connectionHandle;
	}
	
}
