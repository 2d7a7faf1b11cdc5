// Stand-in for the source-control client library: names a configuration: a component of a workspace or baseline of a repository.
package com.ibm.team.scm.client.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public class ConfigurationDescriptor extends ConnectionDescriptor implements IConfigurationDescriptor {
	public final IComponentHandle componentHandle;

	public ConfigurationDescriptor(UUID repositoryId, String repositoryUri, IContextHandle connectionHandle, IComponentHandle componentHandle) {
		super(repositoryId, repositoryUri, connectionHandle);
		this.componentHandle = componentHandle;
	}

	public UUID getRepositoryId() {
		return id;
	}

	public IContextHandle getConnectionHandle() {
		return connectionHandle;
	}

	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (componentHandle == null ? 0 : componentHandle.getItemId().hashCode());
	}

	/** Equal when they name the same component of the same context and repository. */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		IComponentHandle other = ((ConfigurationDescriptor) obj).componentHandle;
		return componentHandle == null ? other == null : componentHandle.sameItemId(other);
	}
}
