/*
 * Lock request for chosen components in one copy file area, or for the whole area when the expand
 * flag is set. addLocks finds the area through the manager, creating it if absent, and adds either
 * one ComponentLock per descriptor or a single GlobalCFALock keyed by the area's root.
 * validateLocks rebuilds the same locks without creating anything and asks the manager's batching
 * lock whether each is held.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class CopyFileAreaConfigurationLockRequest extends CopyFileAreaLockRequest {
	private final Collection<? extends IConfigurationDescriptor> configurationsToLock;
	private final boolean expandToIncludeEntireCopyFileArea;
	private final ILocation cfaPath;
	
	public CopyFileAreaConfigurationLockRequest(ILocation cfaPath, Collection<? extends IConfigurationDescriptor> configurationsToLock, boolean expandToIncludeEntireCopyFileArea) {
		this.cfaPath = cfaPath;
		this.configurationsToLock = configurationsToLock;
		this.expandToIncludeEntireCopyFileArea = expandToIncludeEntireCopyFileArea;
	}
	
	@Override
	public void addLocks(Set<? super AbstractLock> rules, IProgressMonitor monitor) throws FileSystemException {
		// short circuit empty requests so that they don't trigger creation of
		// CFAs
		if (!expandToIncludeEntireCopyFileArea && configurationsToLock.isEmpty()) {
			return;
		}
		
		// find or create the CFA that we need to lock
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaPath);
		if (cfa == null)
			cfa = CopyFileAreaManager.instance.createCopyFileArea(cfaPath, monitor);
		
		// Locks are built on cfa.getRoot() rather than the requested path, so they match what
		// validateLocks checks; with the flag set, the descriptor collection is ignored.
		if (!expandToIncludeEntireCopyFileArea) {
			// add locks for each component
			for (IConfigurationDescriptor d : configurationsToLock)
				rules.add(new ComponentLock(cfa.getRoot(), d.getConnectionHandle(), d.getComponentHandle()));
		} else {
			// add lock for the entire CFA
			rules.add(new GlobalCFALock(cfa.getRoot()));
		}
	}

	@Override
	public boolean validateLocks(IProgressMonitor monitor) throws FileSystemException {
		// short-circuit empty requests
		if (!expandToIncludeEntireCopyFileArea && configurationsToLock.isEmpty()) {
			return true;
		}
		
		CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(cfaPath);
		// A missing area means nothing could have been locked on it, so validation fails rather
		// than creating the area.
		if (cfa == null)
			return false;
		
		if (expandToIncludeEntireCopyFileArea) {
			// validate a global lock on the CFA
			return CopyFileAreaManager.instance.batchingLock.isLocked(new GlobalCFALock(cfa.getRoot()));
		} else {
			// validate component-specific locks
			for (IConfigurationDescriptor d : configurationsToLock) {
				// Any one component lock that is not held fails the whole check.
				if (!CopyFileAreaManager.instance.batchingLock.isLocked(new ComponentLock(cfa.getRoot(), d.getConnectionHandle(), d.getComponentHandle())))
					return false;
			}
			return true;
		}
	}
}
