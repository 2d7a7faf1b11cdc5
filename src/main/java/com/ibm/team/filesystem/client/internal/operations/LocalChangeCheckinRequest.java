/*
 * Checks in a fixed set of local changes for one component. When asked to refresh, getChanges
 * refreshes the local change manager for each change's shareable and syncs the pending changes. It
 * then narrows the request to the pending changes that still match the original ones by target
 * item id and change type. The narrowed array replaces the stored one, so later calls see it.
 * validate accepts every request.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A request made by the user to the sharing manager in order to check in added, deleted, moved or
 * modified files.
 * 
 */
public class LocalChangeCheckinRequest extends NewCheckInOperation.ComponentCheckInRequest {

    ILocalChange[] changes;


    LocalChangeCheckinRequest(IWorkspaceConnection workspace, IComponentHandle component, ISandbox sandbox, ILocalChange[] changes, IChangeSetHandle changeSet,
            String commentForNewChangeSet) {
        super(sandbox, workspace, component, changeSet, commentForNewChangeSet);
        this.changes = changes;
    }

    @Override
    public ILocalChange[] getChanges(boolean refreshChanges, IProgressMonitor progress) throws FileSystemException {
        if (refreshChanges) {
            SubMonitor monitor = SubMonitor.convert(progress);
            monitor.setWorkRemaining(changes.length);
            ILocalChange[] oldChanges = changes;
            LocalChangeManager lcm = LocalChangeManager.getInstance();
            for (ILocalChange change : changes) {
                IShareable shareable = change.getShareable();
                if (shareable != null) {
                    // Changes without a shareable are not refreshed, but they still take part in
                    // the matching below.
                    lcm.refreshChanges(shareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, monitor.newChild(1));
                }
            }
            lcm.syncPendingChanges(getWorkspace().getContextHandle(), getComponent(), getSandbox(), monitor.newChild(changes.length));

            // Indexes the pre-refresh changes by their target's item id; changes with no target
            // cannot be looked up and so drop out of the result.
            Map<UUID, ILocalChange> indexed = new HashMap<UUID, ILocalChange>();
            for (ILocalChange oldChange : oldChanges) {
                IVersionableHandle v = oldChange.getTarget();
                if (v != null)
                    indexed.put(v.getItemId(), oldChange);
            }

            ILocalChange[] candidates = lcm.getPendingChanges(getWorkspace().getContextHandle(), getComponent(), getSandbox());

            ArrayList<ILocalChange> newChanges = new ArrayList<ILocalChange>(candidates.length);
            for (ILocalChange candidate : candidates) {
                IVersionableHandle versionable = candidate.getTarget();
                if (versionable != null) {
                    ILocalChange oldChange = indexed.get(versionable.getItemId());
                    // For example, suppose the request held a modification of item A and an
                    // addition of B, and the pending changes are now a modification of A, a
                    // deletion of B and a modification of C. Only A's change is kept, because B
                    // changed type and C was never requested.
                    if (oldChange != null && oldChange.getType() == candidate.getType()) {
                        newChanges.add(candidate);
                    }
                }
            }
            // Overwrites the field, so a later call without refresh returns this narrowed set
            // instead of the original one.
            changes = newChanges.toArray(new ILocalChange[newChanges.size()]);

        }
        return changes;
    }

    @Override
    public void validate(IProgressMonitor progress) throws FileSystemException {
    }

}
