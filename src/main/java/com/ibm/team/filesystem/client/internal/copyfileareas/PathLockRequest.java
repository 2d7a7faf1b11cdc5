/*
 * Turns a collection of shareables into locks for the copy file areas that hold them. For each
 * shareable it briefly read-locks the area at its sandbox root. It then adds a component lock if a
 * sharing descriptor covers the shareable's local path, or a read lock on the whole area
 * otherwise. lockCFA finds or creates the area and retries until the lock it holds belongs to the
 * area that still governs the path. validateLocks later rebuilds the same locks and checks through
 * the shared batching lock that each one is held.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class PathLockRequest extends CopyFileAreaLockRequest {

    private final Collection<IShareable> shareables;

    public PathLockRequest(Collection<IShareable> shareables) {
        this.shareables = shareables;
    }

    @Override
    public void addLocks(Set<? super AbstractLock> rules, IProgressMonitor monitor) throws FileSystemException {
        for (IShareable s : shareables) {
            ILocation root = s.getSandbox().getRoot();
            // This temporary lock keeps the area stable while its descriptor is read, and the
            // finally block releases it even if the lookup throws.
            AbstractLock lock = lockCFA(root, monitor);
            try {
                CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(root);
                ISharingDescriptor desc = cfa.findSharingDescriptor(s.getLocalPath());
                if (desc != null) {
                    // The lock is only added to rules here; acquiring it is left to whoever
                    // consumes the set.
                    rules.add(new ComponentLock(cfa.getRoot(), desc.getConnectionHandle(), desc.getComponent()));
                } else {
                    rules.add(new CFAReadLock(cfa.getRoot()));
                }
            } finally {
                CopyFileAreaManager.instance.batchingLock.release(lock, monitor);
            }
        }
    }

    protected static AbstractLock lockCFA(ILocation path, IProgressMonitor monitor) throws FileSystemException {
        // Work split: up to 20 ticks to create an area, 50 for each acquire attempt and 1 for each
        // release.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        CopyFileAreaManager manager = CopyFileAreaManager.instance;
        CopyFileArea cfa = manager.getExistingCopyFileArea(path);
        if (cfa == null) {
            cfa = manager.createCopyFileArea(path, progress.newChild(20));
        }
        // CFA is defined
        ILocation root = cfa.getRoot();
        // Now lock the CFA, and make sure this was the same CFA
        // we started with, otherwise the lock we acquired is
        // useless
        for (;;) {
            // Resetting the remaining work on each pass lets the loop retry any number of times
            // without running out of monitor ticks.
            progress.setWorkRemaining(100);
            AbstractLock lock = manager.batchingLock.acquire(new CFAReadLock(root), manager,
                    BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(50));
            boolean success = false;
            try {
                // Looked up again under the lock, because the area for this path may have been
                // created or replaced while waiting.
                cfa = manager.getExistingCopyFileArea(path);
                if (cfa != null) {
                    // There is a CFA for the given location
                    if (root.equals(cfa.getRoot())) {
                        // The right CFA
                        success = true;
                        return lock;
                    }
                } else {
                    // No CFA for path => create the CFA
                    manager.batchingLock.release(lock, progress.newChild(1));
                    // Setting success right after this release keeps the finally block from
                    // releasing the same lock a second time.
                    success = true;
                    cfa = manager.createCopyFileArea(path, progress.newChild(20));
                }
                // This was not the CFA we were interested in
                root = cfa.getRoot();
            } finally {
                if (!success) {
                    manager.batchingLock.release(lock, progress.newChild(1));
                }
            }
        }
    }

    @Override
    public boolean validateLocks(IProgressMonitor monitor) throws FileSystemException {
        // Builds the lock addLocks would choose for each shareable and asks the batching lock
        // whether it is held; a missing area or any lock that is not held fails the whole check.
        for (IShareable s : shareables) {
            ILocation root = s.getSandbox().getRoot();
            CopyFileArea cfa = CopyFileAreaManager.instance.getExistingCopyFileArea(root);
            if (cfa == null) {
                return false;
            } else {
                ISharingDescriptor desc = cfa.findSharingDescriptor(s.getLocalPath());
                if (desc != null) {
                    if (!CopyFileAreaManager.instance.batchingLock.isLocked(new ComponentLock(cfa.getRoot(),
                            desc.getConnectionHandle(), desc.getComponent()))) {
                        return false;
                    }
                } else {
                    if (!CopyFileAreaManager.instance.batchingLock.isLocked(new CFAReadLock(cfa.getRoot()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
