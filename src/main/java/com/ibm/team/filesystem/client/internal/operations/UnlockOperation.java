/*
 * Releases locks on streams, components or single versionables. Callers queue entries through the
 * unlock overloads, which all pass them to the inherited add. execute first runs checkLockOwners
 * and turns its result code into a cancel, an error or a force flag, then hands the remaining work
 * to the superclass. getLockOperation builds one release request per entry, and isLockOperation
 * returns false to mark this as the releasing side.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of {@link IUnlockOperation}.
 */
public class UnlockOperation extends AbstractLockOperation implements IUnlockOperation {
    /**
     * Stays false unless execute sets it; only the single-versionable release in getLockOperation
     * reads it.
     */
    private boolean force = false;
    
    public UnlockOperation(LockDilemmaHandler dilemmaHandler) { 
        super(dilemmaHandler);
    }
    
    protected void execute(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        // Of 100 progress units, the owner check gets 25 and the inherited execution gets the
        // other 75.
        final SubMonitor monitor = SubMonitor.convert(progress, 100);
        
        // The lock owner check decides whether the release is forced
        int result = checkLockOwners(monitor.newChild(25));
        switch (result) {
            case 0:
                // Code 0 makes later versionable releases forced; code 3 makes them unforced.
                this.force = true;
                break;
            case 1:
                throw new OperationCanceledException();
            case 2:
                throw new FileSystemException(Messages.UnlockOperation_0);
            case 3:
                this.force = false;
                break;
            // Any other code leaves force as it was, which is false on a fresh instance or the
            // value from an earlier run.
            default:
                break;
        }
        
        // force is already set here, so any release request built during this call sees the flag.
        super.execute(monitor.newChild(75));
    }

    protected boolean isLockOperation() {
        return false;
    }

    protected IWorkspaceManager.IVersionableLockOperation getLockOperation(IWorkspaceManager.IVersionableLockOperationFactory lockOperationFactory,
            LockEntry lockEntry, IWorkspaceConnection stream) {
        // Stream entries are checked before component entries, and any remaining entry is treated
        // as a single versionable.
        if (lockEntry.isStreamLockEntry()) {
            return lockOperationFactory.releaseStream(stream);
        }
        
        if (lockEntry.isComponentLockEntry()) {
            return lockOperationFactory.releaseComponent(stream, lockEntry.getComponent());
        }
        
        return lockOperationFactory.release(lockEntry.getVersionable(), stream, lockEntry.getComponent(), force);
    }

    public void unlock(IWorkspaceConnection stream, IComponentHandle component, IVersionableHandle item, IContributorHandle contributor) {
        add(stream, component, item, contributor);
    }

    /**
     * Forwards both connections to add unchanged.
     */
    public void unlock(IWorkspaceConnection stream, IWorkspaceConnection stream2, IComponentHandle component,IVersionableHandle item, IContributorHandle contributor) {
        add(stream, stream2, component, item, contributor);
    }

    public void unlock(IWorkspaceConnection stream) {
        // A non-stream connection is rejected before anything is queued.
        if (!stream.isStream()) {
            throw new IllegalArgumentException(NLS.bind(Messages.AbstractLockOperation_OnlyStreamsSupported, stream.getName()));
        }
        // Null component, item and contributor queue a lock entry for the whole stream.
        add(stream, null, null, null);
    }
    
    public void unlock(IWorkspaceConnection stream, IComponentHandle component) {
        if (!stream.isStream()) {
            throw new IllegalArgumentException(NLS.bind(Messages.AbstractLockOperation_OnlyStreamsSupported, stream.getName()));
        }
        add(stream, component, null, null);
    }
}
