/*
 * Holds the outcome of checking where a configuration would be loaded, in one of two exclusive
 * shapes: a set of local sandboxes with their load locations, or a single workspace connection
 * that marks a remote load conflict. The constructor used fixes the shape, and the getters only
 * return what was stored. isRemoteLoadConflict tells the two shapes apart by whether the workspace
 * is set.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A configuration that a load would put into more than one sandbox: either several local sandboxes,
 * or a workspace that is loaded elsewhere (a remote load conflict).
 */
public class MultipleSandboxLoad implements IMultipleSandboxLoad {

	private final ConfigurationFacade configuration;
	private final Collection<ISandbox> sandboxes;
	private final Collection<ILoadLocation> loadLocations;
	private final IWorkspaceConnection remoteLoadConflictWorkspace;

	public MultipleSandboxLoad(ConfigurationFacade configuration, Collection<ISandbox> sandboxes, Collection<ILoadLocation> loadLocations) {
		this.configuration = configuration;
		// The collection is copied, so later changes to the caller's collection do not show here.
		// The copy constructor needs a non-null collection.
		this.sandboxes = new ArrayList<ISandbox>(sandboxes);
		// A null location collection becomes an empty list, so on this path getLoadLocations never
		// returns null.
		this.loadLocations = loadLocations == null ? Collections.<ILoadLocation> emptyList() : new ArrayList<ILoadLocation>(loadLocations);
		this.remoteLoadConflictWorkspace = null;
	}

	public MultipleSandboxLoad(ConfigurationFacade configuration, IWorkspaceConnection remoteLoadConflictWorkspace) {
		this.configuration = configuration;
		this.sandboxes = Collections.emptyList();
		this.loadLocations = Collections.emptyList();
		this.remoteLoadConflictWorkspace = remoteLoadConflictWorkspace;
	}

	@Override
	public ConfigurationFacade getConfiguration() {
		return configuration;
	}

	@Override
	public Collection<ISandbox> getSandboxes() {
		return sandboxes;
	}

	@Override
	public Collection<ILoadLocation> getLoadLocations() {
		return loadLocations;
	}

	@Override
	public boolean isRemoteLoadConflict() {
		return remoteLoadConflictWorkspace != null;
	}

	@Override
	public IWorkspaceConnection getRemoteLoadConflictWorkspace() {
		return remoteLoadConflictWorkspace;
	}
}
