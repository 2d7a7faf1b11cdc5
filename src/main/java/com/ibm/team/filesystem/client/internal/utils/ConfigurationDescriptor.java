/*
 * Identifies one component's configuration inside a workspace or baseline connection, adding a
 * component handle to the connection identity held by the superclass. Equality and hashing add the
 * component's item id to the connection handle and repository id compared by the superclass.
 * getConfiguration resolves the connection through the superclass and caches the resulting
 * configuration on first use, unless a baseline connection already supplied it at construction.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConfigurationDescriptor extends ConnectionDescriptor {

    /** The component whose configuration is described. */
	public final IComponentHandle componentHandle;

	// caches the configuration
	private IConfiguration configuration;

	/**
	 * Takes the repository id, uri and connection handle from the sharing descriptor, so the
	 * connection and configuration are only resolved later, on demand.
	 */
	public ConfigurationDescriptor(ISharingDescriptor descriptor) {
		super(descriptor.getRepositoryId(), descriptor.getRepositoryUri(), descriptor.getConnectionHandle());
		componentHandle = descriptor.getComponent();
	}

	/**
	 * Built from a live baseline connection, so the configuration is taken from it at once and
	 * getConfiguration returns that cached value.
	 */
	public ConfigurationDescriptor(IBaselineConnection connection) {
		super((IConnection) connection);
		componentHandle = connection.getComponent();
		configuration = connection.configuration();
	}

	/**
	 * The superclass rejects connections that are neither workspace nor baseline connections; the
	 * component handle may be null, which equals treats as a value of its own.
	 */
	public ConfigurationDescriptor(IConnection connection, IComponentHandle handle) {
		super(connection);
		componentHandle = handle;
	}

	public ConfigurationDescriptor(UUID repoId, String uri, IContextHandle connection, IComponentHandle handle) {
		super(repoId, uri, connection);
		componentHandle = handle;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes the component's item id rather than the handle object, matching equals, which
		// uses sameItemId; a null component adds 0, so a superclass hash h gives 31*h.
		result = prime * result + ((componentHandle == null) ? 0 : componentHandle.getItemId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check already covers null, class mismatch, connection handle and
		// repository id, so only the component is left to compare here.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigurationDescriptor other = (ConfigurationDescriptor) obj;
		if (componentHandle == null) {
			if (other.componentHandle != null)
				return false;
		} else if (!componentHandle.sameItemId((IItemHandle) other.componentHandle))
			return false;
		return true;
	}

    /**
     * Same configuration means same component, same connection and same remote repository.
     * Unlike {@link #equals(Object)}, the runtime classes of the descriptors are not compared.
     * @param other the descriptor to compare with
     * @return whether both descriptors describe the same configuration
     */
    public boolean sameConfiguration(ConfigurationDescriptor other) {
        if(this == other) {
            return true;
        }
        // Component, then connection handle, then repository id are compared with the same
        // null-aware rules as equals; the repository uri is never compared.
        if (componentHandle == null) {
            if (other.componentHandle != null)
                return false;
        } else if (!componentHandle.sameItemId((IItemHandle) other.componentHandle))
            return false;
        
        if (connectionHandle == null) {
            if (other.connectionHandle != null)
                return false;
        } else if (!connectionHandle.sameItemId((IItemHandle) other.connectionHandle))
            return false;
        
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;

        // success
        return true;
    }

	/**
	 * A workspace connection yields the configuration of this component, and a baseline connection
	 * its own configuration. The result is cached, so later calls skip the lookup; if the
	 * connection is of neither kind, null is returned and the lookup is retried on the next call.
	 */
	public IConfiguration getConfiguration(IProgressMonitor monitor) throws TeamRepositoryException {
		if (configuration == null) {
			IConnection connection = getConnection(monitor);
			if (connection instanceof IWorkspaceConnection) {
				configuration = ((IWorkspaceConnection) connection).configuration(componentHandle);
			} else if (connection instanceof IBaselineConnection) {
				configuration = ((IBaselineConnection) connection).configuration();
			}
		}
		return configuration;
	}
}
