/*
 * Builds the check-in changes for a list of shareables, computing them once and caching the
 * result. It returns nothing unless the sandbox's copy area is locked for update for this
 * component and workspace. Otherwise it can refresh storage and local changes for the shareables,
 * sync pending changes, then keep only changes for this component, workspace and sandbox root.
 * validate checks every shareable against the request's sandbox, connection and component and
 * reports all mismatches in a single exception.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChange;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.internal.utils.RationalizingTree;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;

public class ShareableCheckinRequest extends NewCheckInOperation.ComponentCheckInRequest {

	private final IShareable[] shareables;
	/**
	 * Null means not yet computed. Once set, even to an empty array, it is returned as is.
	 */
	ILocalChange[] changes = null;
	
	public ShareableCheckinRequest(IWorkspaceConnection workspace, IComponentHandle component, ISandbox sandbox, 
			IShareable[] infos, IChangeSetHandle changeSetToCheckInto, String commentForNewChangeSet) {
		super(sandbox, workspace, component, changeSetToCheckInto, commentForNewChangeSet);
		this.shareables = infos;
	}
	
	@Override
	public ILocalChange[] getChanges(boolean syncChanges, IProgressMonitor monitor) throws FileSystemException {
		// Only the first call computes. Later calls ignore their syncChanges flag, and an empty
		// result from an unlocked copy area stays cached.
		if (changes == null) {
			changes = internalGetChanges(syncChanges, monitor);
		}
		return changes;
	}

	private ILocalChange[] internalGetChanges(boolean syncChanges, IProgressMonitor progress) throws FileSystemException {
		// Nothing is refreshed or synced unless the update lock is held.
		boolean isLockedForUpdate = CFALockUtil.isLockedForUpdate(sandbox.getRoot(), component, workspace.getContextHandle());
		if (!isLockedForUpdate) {
			// Bail out if update is not locked.
			return new ILocalChange[0];
		}

		LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();
		// Two units cover the sync and the pending-change fetch when no refresh runs.
		SubMonitor monitor = SubMonitor.convert(progress, 2);
		if (syncChanges) {
			RationalizingTree<String, IShareable> tree = new RationalizingTree<String, IShareable>();
			for (IShareable shareable : shareables) {
				tree.put(shareable.getLocalPath().segments(), shareable);
			}
			// Each shareable gets one unit in each of the two loops, and the rest is trimmed to 2
			// afterwards. With 3 shareables the budget is 12, the loops use 6, and 2 remain for
			// the sync and fetch.
			monitor.setWorkRemaining(tree.size() * 4);
			// Cached storage for each whole subtree (unbounded depth) is refreshed before local
			// changes are recomputed, so the recompute sees current file state.
			for (IShareable shareable : tree) {
				((Shareable)shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
			}

			for (IShareable shareable : tree) {
				lcm.refreshChanges(shareable, monitor.newChild(1));
			}
			monitor.setWorkRemaining(2);
		}

		// Pending changes are fetched only for this request's shareables and then narrowed by
		// cleanChanges.
		lcm.syncPendingChanges(workspace.getResolvedWorkspace(), component, sandbox, monitor.newChild(1));
		return cleanChanges(lcm.getPendingChanges(shareables, monitor.newChild(1)));
	}

	/**
	 * A change is kept only if its component, its connection and its copy-area root all match this
	 * request. It must be a LocalChange, because it is cast to one to read the root.
	 */
	private ILocalChange[] cleanChanges(ILocalChange[] candidates) {
		ArrayList<ILocalChange> clean = new ArrayList<ILocalChange>(candidates.length);
		for (ILocalChange change : candidates) {
			if (component.sameItemId(change.getComponent())) {// dont return changes for other components
			if (workspace.getContextHandle().sameItemId(change.getConnection())) {// dont return changes for other workspaces
			// The sandbox's case sensitivity is applied to both paths.
			if (PathUtils.samePath(sandbox.getRoot(), sandbox.isCaseSensitive(), ((LocalChange)change).getCfaRoot(), sandbox.isCaseSensitive())){// dont return changes for other sandboxes
					clean.add(change);
			}}}
		}
		return clean.toArray(new ILocalChange[clean.size()]);
	}

	
	@Override
	public void validate(IProgressMonitor progress) throws FileSystemException {
		// One unit per shareable, used by getShare.
		SubMonitor monitor = SubMonitor.convert(progress, shareables.length);
		MultiStatus multi = new MultiStatus(
				"com.ibm.team.filesystem.client",
				-1,
				"Errors validating checkin request",null);
		// A shareable in the wrong sandbox is still checked for connection and component, so one
		// path can add several errors.
		for (IShareable shareable: shareables) {
			if (!shareable.getSandbox().equals(sandbox)) {
				multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						"Wrong sandbox for " + shareable.getLocalPath().toString(), null));
			}
			IShare share = shareable.getShare(monitor.newChild(1));
			// With no share there is no descriptor, so only the sandbox check applies to that
			// shareable.
			if (share==null) {
				continue;
			}
			ISharingDescriptor desc = share.getSharingDescriptor();
			if (!desc.getConnectionHandle().sameItemId(workspace.getContextHandle())) {
				multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						"Wrong connection for " + shareable.getLocalPath().toString(), null));
			}
			if (!desc.getComponent().sameItemId(component)) {
				multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
						"Wrong component for " + shareable.getLocalPath().toString(), null));
			}
		}

		// Every error is collected first and thrown together, and nothing is thrown when all
		// checks pass.
		if (multi.getChildren().length > 0) {
			throw new FileSystemStatusException(multi);
		}
	}

}
