/*
 * Turns a fixed list of local changes into the matching pending changes that the local change
 * manager now holds for this request's workspace, component and sandbox. getChanges may refresh
 * the shareables behind the changes, then always syncs pending changes and keeps only those whose
 * target item id and type match an original change. The matches replace the stored array, so each
 * call starts from the previous call's result. validate does no checks.
 */
package com.ibm.team.filesystem.client.internal.checkin;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.utils.RationalizingTree;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class LocalChangeCheckinRequest extends NewCheckInOperation.ComponentCheckInRequest {

	/**
	 * Input list, overwritten by every getChanges call with the filtered pending changes.
	 */
	ILocalChange[] changes;

	public LocalChangeCheckinRequest(IWorkspaceConnection workspace,
			IComponentHandle component, ISandbox sandbox, ILocalChange[] changes,
			IChangeSetHandle changeSetToCheckInto,
			String commentForNewChangeSet) {
		super(sandbox, workspace, component, changeSetToCheckInto, commentForNewChangeSet);
		this.changes = changes;
	}

	@Override
	public ILocalChange[] getChanges(boolean syncChanges, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress);
		monitor.setWorkRemaining(changes.length);
		// Keep the list passed in, because changes is replaced at the end and the index below must
		// be built from the originals.
		ILocalChange[] oldChanges = changes;
		LocalChangeManager lcm = LocalChangeManager.getInstance();
		// Shareables are put into the tree by path segments and read back from it, so the refresh
		// works on the tree's contents rather than on the raw list. Changes with no shareable are
		// left out.
		RationalizingTree<String, IShareable> tree = new RationalizingTree<String, IShareable>();
		for (ILocalChange change : changes) {
			IShareable shareable = change.getShareable();
			if (shareable != null) {
				tree.put(shareable.getLocalPath().segments(), shareable);
			}
		}
		List<IShareable> allShareables = new ArrayList<IShareable>();
		for (IShareable shareable : tree) {
			allShareables.add(shareable);
		}
		if (syncChanges) {
			lcm.refreshChanges(allShareables,ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, monitor.newChild(1));
		}
		// Sync runs even when syncChanges is false, so the pending list read below always reflects
		// the manager's current state.
		lcm.syncPendingChanges(getWorkspace().getContextHandle(), getComponent(), getSandbox(), monitor.newChild(changes.length));
		// Original changes keyed by their target's item id. Changes with no target are dropped,
		// and a later change on the same item replaces an earlier one.
		Map<UUID, ILocalChange> indexed = new HashMap<UUID, ILocalChange>();
		for (ILocalChange oldChange : oldChanges) {
			IVersionableHandle v = oldChange.getTarget();
			if (v == null) {
				continue;
			}
			if (oldChange.isType(16) && oldChange.getCounterpart() != null) {// if the old change was a rename and we have a counterpart, use that because we have to use the counterpart to see if the new change is the same as the old one.
				indexed.put(v.getItemId(), oldChange.getCounterpart());
			} else {
				indexed.put(v.getItemId(), oldChange);
			}
		}
		// Candidates cover the whole component, not just the requested items, which is why they
		// are matched against the index.
		ILocalChange[] candidates = lcm.getPendingChanges(getWorkspace().getContextHandle(), getComponent(), getSandbox());
		ArrayList<ILocalChange> newChanges = new ArrayList<ILocalChange>(candidates.length);
		for (ILocalChange candidate : candidates) {
			IVersionableHandle versionable = candidate.getTarget();
			if (versionable == null) {
				continue;
			}
			ILocalChange oldChange = indexed.get(versionable.getItemId());
			// Both the item id and the type must agree. A pending change on item X whose type
			// differs from the original change on X is left out.
			if (oldChange != null && oldChange.getType() == candidate.getType()) {// only return the changes we got told to do, not all the changes for the component
				newChanges.add(candidate);
			}
		}
		changes = newChanges.toArray(new ILocalChange[newChanges.size()]);
		return changes;
	}

	/**
	 * No validation for this request type; it never throws.
	 */
	@Override
	public void validate(IProgressMonitor progress) throws FileSystemException {
	}

}
