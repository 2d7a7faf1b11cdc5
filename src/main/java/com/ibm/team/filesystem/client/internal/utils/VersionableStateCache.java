/*
 * Collects versionable handles keyed by state id, fetches all their complete states in one batch,
 * and then serves the fetched versionables by state id. Calls go add, then populate, then
 * getVersionable. Before populate, or for a state that was not fetched, getVersionable returns
 * null. Adding two handles with the same state id keeps only the later one.
 */
package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class VersionableStateCache {
	Map<UUID, IVersionableHandle> stateHandles = new HashMap<UUID, IVersionableHandle>();
	Map<UUID, IVersionable> states = new HashMap<UUID, IVersionable>();
	private IWorkspaceManager manager;

	public VersionableStateCache(IWorkspaceManager manager) {
		this.manager = manager;
	}

	public void add(IVersionableHandle versionableHandle) {
		// The state id is the key that links a handle to its fetched state, so a handle without
		// one is refused.
		if (versionableHandle.getStateId() == null) {
			throw new IllegalArgumentException();
		}
		stateHandles.put(versionableHandle.getStateId(), versionableHandle);
	}

	public boolean isEmpty() {
		return stateHandles.isEmpty();
	}

	public void populate(IProgressMonitor monitor) throws TeamRepositoryException {
		List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(stateHandles.values());
		List<IVersionable> fetched = manager.versionableManager().fetchCompleteStates(toFetch, monitor);
		for(IVersionable versionable : fetched) {
			// Null entries in the fetched list are skipped. A fetched versionable that is not a
			// file item ends populate with a FileSystemException, and the states stored before it
			// stay in the map.
			if(versionable != null) {
				if(!(versionable instanceof IFileItem)) {
					throw new FileSystemException("performAutoMerge only supported for Files"); //$NON-NLS-1$
				}
				states.put(versionable.getStateId(), versionable);
			}
		}
	}

	public IVersionable getVersionable(IVersionableHandle versionableHandle) {
		return states.get(versionableHandle.getStateId());
	}
}
