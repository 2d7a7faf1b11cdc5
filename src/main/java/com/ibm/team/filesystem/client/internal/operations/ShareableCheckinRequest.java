/*
 * Checks in the pending changes found under a chosen set of shareables in one component of a
 * sandbox. The first getChanges call computes the changes and caches them, so the refresh flag
 * matters only on that call. When the flag is set, it refreshes each shareable's file storage
 * cache and then the local change manager. It then syncs and reads the pending changes and filters
 * them to this component, connection and sandbox root. validate checks that every shareable
 * matches that sandbox, connection and component, and it throws one status that holds every
 * mismatch.
 */
package com.ibm.team.filesystem.client.internal.operations;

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

/**
 * A request made by the user to the sharing manager in order to check in added, deleted, moved or
 * modified files.
 * 
 */
public class ShareableCheckinRequest extends NewCheckInOperation.ComponentCheckInRequest {

    private final IShareable[] shareables;
    ILocalChange[] changes = null;

    ShareableCheckinRequest(IWorkspaceConnection workspace, IComponentHandle component, ISandbox sandbox, IShareable[] shareables, IChangeSetHandle csHandle,
            String commentForNewChangeSet) {
        super(sandbox, workspace, component, csHandle, commentForNewChangeSet);
        this.shareables = shareables;
    }

    @Override
    public ILocalChange[] getChanges(boolean refreshChanges, IProgressMonitor monitor) throws FileSystemException {
        // Once computed, even an empty result is kept, so later calls skip the work whatever flag
        // they pass.
        if (changes == null) {
            changes = internalGetChanges(refreshChanges, monitor);
        }
        return changes;
    }

    private ILocalChange[] internalGetChanges(boolean refreshChanges, IProgressMonitor progress) throws FileSystemException {
        // If the sandbox root is not locked for update for this component and connection, no
        // changes are reported.
        if (!CFALockUtil.isLockedForUpdate(sandbox.getRoot(), component, workspace.getContextHandle())) {
            return new ILocalChange[0];
        }

        LocalChangeManager lcm = (LocalChangeManager) FileSystemCore.getSharingManager().getLocalChangeManager();

        // Two units cover the sync and the pending-change query when no refresh happens.
        SubMonitor monitor = SubMonitor.convert(progress, 2);

        if (refreshChanges) {
            // Shareables are keyed by their local path segments, and the refresh loops walk this
            // tree instead of the raw array.
            RationalizingTree<String, IShareable> tree = new RationalizingTree<>();
            for (IShareable shareable : shareables) {
                tree.put(shareable.getLocalPath().segments(), shareable);
            }

            // Four units are reserved per tree entry and the two loops consume two of them; the
            // remainder is reset to 2 afterwards for the sync and the query.
            monitor.setWorkRemaining(tree.size() * 4);

            // first refresh the file storage cache
            for (IShareable shareable : tree) {
                ((Shareable) shareable).getFileStorage().refreshCachedSubTree(Integer.MAX_VALUE, monitor.newChild(1));
            }

            // next find changes in the storage
            for (IShareable shareable : tree) {
                // Change detection runs only after the loop above has refreshed every storage
                // cache to unlimited depth.
                lcm.refreshChanges(shareable.getShare(monitor), shareable, monitor.newChild(1));
            }
            
            monitor.setWorkRemaining(2);
        }

        lcm.syncPendingChanges(workspace.getResolvedWorkspace(), component, sandbox, monitor.newChild(1));

        return cleanChanges(lcm.getPendingChanges(shareables, monitor.newChild(1)));
    }

    private ILocalChange[] cleanChanges(ILocalChange[] candidates) {
        ArrayList<ILocalChange> clean = new ArrayList<ILocalChange>(candidates.length);
        for (ILocalChange change : candidates) {
            // A change is kept only when its component, its connection and its getCfaRoot path all
            // match this request; the path comparison uses the sandbox's case sensitivity on both
            // sides.
            if (component.sameItemId(change.getComponent()) && workspace.getContextHandle().sameItemId(change.getConnection()) && PathUtils.samePath(sandbox.getRoot(), sandbox.isCaseSensitive(), ((LocalChange)change).getCfaRoot(), sandbox.isCaseSensitive())) {
                clean.add(change);
            }
        }
        return clean.toArray(new ILocalChange[clean.size()]);
    }

    @Override
    public void validate(IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, shareables.length);
        MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", -1, "Errors validating checkin request", null); //$NON-NLS-1$ //$NON-NLS-2$
        for (IShareable shareable : shareables) {
            // Each shareable is checked independently and the errors are collected, so one call
            // reports all mismatches at once.
            if (!shareable.getSandbox().equals(sandbox)) {
                multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Wrong sandbox for " + shareable.getLocalPath().toString(), null)); //$NON-NLS-1$
            }
            IShare share = shareable.getShare(monitor.newChild(1));
            // A shareable with no share gets only the sandbox check.
            if (share != null) {
                ISharingDescriptor desc = share.getSharingDescriptor();

                if (!desc.getConnectionHandle().sameItemId(workspace.getContextHandle())) {
                    multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Wrong connection for " + shareable.getLocalPath().toString(), null)); //$NON-NLS-1$
                }
                if (!desc.getComponent().sameItemId(component)) {
                    multi.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Wrong component for " + shareable.getLocalPath().toString(), null)); //$NON-NLS-1$
                }

            }
        }
        // Throws only when at least one mismatch was added; otherwise validation returns normally.
        if (multi.getChildren().length > 0) {
            throw new FileSystemStatusException(multi);
        }

    }

}
