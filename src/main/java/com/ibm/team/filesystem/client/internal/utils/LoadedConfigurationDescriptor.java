/*
 * Holds the details of a loaded component configuration: repository id, connection handle and
 * name, component handle and name, and a workspace component state number. It exposes the handles
 * and id through the IConfigurationDescriptor getters. Every field is public, and only exists can
 * change; it starts as true.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

public class LoadedConfigurationDescriptor implements IConfigurationDescriptor {

	public final UUID id;
	public final String connectionName;
	public final IContextHandle connectionHandle;
	public final String componentName;
	public final IComponentHandle componentHandle;
	public boolean exists = true;
	/**
	 * The workspaceComponentState value that marks the state as unknown.
	 */
	public static final long UNKNOWN_WC_STATE = -1;
	public final long workspaceComponentState;
	
	public LoadedConfigurationDescriptor(UUID repositoryId, IContextHandle connectionHandle, String connectionName, IComponentHandle componentHandle, String componentName, long workspaceComponentState) {
		this.id = repositoryId;
		this.componentHandle = componentHandle;
		this.connectionHandle = connectionHandle;
		this.componentName = componentName;
		this.connectionName = connectionName;
		this.workspaceComponentState = workspaceComponentState;
	}
	
	public IComponentHandle getComponentHandle() {
		return componentHandle;
	}

	public IContextHandle getConnectionHandle() {
		return connectionHandle;
	}

	public UUID getRepositoryId() {
		return id;
	}

}
