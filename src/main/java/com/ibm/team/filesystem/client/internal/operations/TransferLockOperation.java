/*
 * Transfers ownership of versionable locks to another contributor, reusing the lock handling of
 * the superclass. Callers register each lock through a transfer method, which adds a lock entry
 * through the superclass and records the target contributor for that entry. getLockOperation later
 * looks up that target to build a transfer lock operation for each entry. execute first checks the
 * current lock owners, then cancels, fails, or passes the remaining work to the superclass.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.ITransferLockOperation;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class TransferLockOperation extends AbstractLockOperation implements ITransferLockOperation {

    /**
     * Target contributor per lock entry; an entry with no mapping yields a null target in
     * getLockOperation.
     */
    private Map<LockEntry, IContributorHandle> map;

    public TransferLockOperation(LockDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler);
        this.map = new HashMap<LockEntry, IContributorHandle>();
    }

    protected boolean isLockOperation() {
        return false;
    }

    protected IWorkspaceManager.IVersionableLockOperation getLockOperation(IWorkspaceManager.IVersionableLockOperationFactory lockOperationFactory, LockEntry lockEntry, IWorkspaceConnection connection) {
        return lockOperationFactory.transfer(lockEntry.getVersionable(), connection, lockEntry.getComponent(), map.get(lockEntry));
    }

    /**
     * Registering an equal lock entry again keeps only the latest target, because put overwrites
     * the earlier mapping.
     */
    public void transfer(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle, IContributorHandle contributorHandle, IContributorHandle targetContributorHandle) {
        LockEntry lockEntry = add(workspaceConnection, componentHandle, versionableHandle, contributorHandle);
        map.put(lockEntry, targetContributorHandle);
    }

    /**
     * Variant that also names a source workspace connection; the entry is built by the
     * superclass's five-argument add.
     */
    public void transfer(IWorkspaceConnection sourceWorkspaceConnection, IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IVersionableHandle versionableHandle, IContributorHandle contributorHandle, IContributorHandle targetContributorHandle) {
        LockEntry lockEntry = add(sourceWorkspaceConnection, workspaceConnection, componentHandle, versionableHandle, contributorHandle);
        map.put(lockEntry, targetContributorHandle);
    }

    protected void execute(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        // checkLockOwners takes 25 of the 100 units; result 1 cancels, 2 fails with the unlock
        // operation's message, and any other value passes the remaining 75 to the superclass.
        int result = checkLockOwners(monitor.newChild(25));
        switch (result) {
        case 1:
            throw new OperationCanceledException();
        case 2:
            throw new FileSystemException(Messages.UnlockOperation_0);
        default:
            break;
        }
        super.execute(monitor.newChild(75));
    }

}
