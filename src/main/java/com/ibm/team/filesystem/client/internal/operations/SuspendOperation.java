/*
 * Suspends change sets in one or more workspace connections and then brings the local sandboxes in
 * line with the result. Callers first queue requests through the public suspend method, which
 * validates them and merges them per workspace connection. execute then fetches the queued change
 * sets to find the affected component configurations and takes a write lock over them. Inside the
 * file system lock it verifies that shares are in sync, checks in pending changes and suspends
 * each queued request under a copy file area lock. After each server-side suspend, an update
 * operation applies the returned report locally, and where exclusive lock patterns apply, the
 * user's locks on the suspended changes are released either automatically or as chosen by the
 * dilemma handler. The queue is read by execute and refreshLocal and is cleared only after every
 * suspend succeeds.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaLockRequest;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.ISuspendOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class SuspendOperation extends ChangeHistoryChangeSetsOperation implements ISuspendOperation {

    /**
     * Falls back to SuspendDilemmaHandler.getDefault_2() when the constructor gets null, so the
     * calls to its out-of-sync and lock handlers below are made without a null check.
     */
    private final SuspendDilemmaHandler problemHandler;
    /**
     * Queued change sets per workspace connection, filled by the public suspend method and emptied
     * at the end of a successful execute; repeated calls for one connection append to its single
     * list.
     */
    private Map<IWorkspaceConnection,List<IChangeSetHandle>> suspendRequests;
    /**
     * When true, every lock left after component filtering is released without asking the dilemma
     * handler.
     */
    private boolean autoReleaseLocks = false;

    public SuspendOperation(SuspendDilemmaHandler dilemmaHandler){
        super(dilemmaHandler == null ? SuspendDilemmaHandler.getDefault_2() : dilemmaHandler);
        problemHandler= dilemmaHandler == null ? SuspendDilemmaHandler.getDefault_2() : dilemmaHandler;
        suspendRequests = new HashMap<IWorkspaceConnection, List<IChangeSetHandle>>();
    }

    /**
     * Only queues change sets and does not contact the server. Throws IllegalArgumentException for
     * a null workspace, a null or empty collection, a null element, two handles with the same item
     * id, or an item id already queued for this workspace. For example, queuing A and B, then A
     * and C, fails on A and leaves the queue as A and B.
     */
    public void suspend(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changesToSuspend) {
        if(workspace == null)
            throw new IllegalArgumentException();
        if(changesToSuspend == null)
            throw new IllegalArgumentException();
        if(changesToSuspend.isEmpty())
            throw new IllegalArgumentException();

        // Collects item ids, so duplicates are detected by id and not by handle identity.
        HashSet<UUID> duplicateCheck = new HashSet<UUID>();
        for(IChangeSetHandle change : changesToSuspend) {
            if(change == null)
                throw new IllegalArgumentException();
            if(!duplicateCheck.add(change.getItemId()))
                throw new IllegalArgumentException();
        }

        List<IChangeSetHandle> request = suspendRequests.get(workspace);
        if(request != null) {
            Set<UUID> alreadyRetained = new HashSet<UUID>();
            for(IChangeSetHandle r : request) {
                alreadyRetained.add(r.getItemId());
            }
            // removeAll returns true when any new id overlaps the existing request; the check
            // comes before addAll, so a rejected call adds nothing.
            if(duplicateCheck.removeAll(alreadyRetained))
                throw new IllegalArgumentException();
            request.addAll(changesToSuspend);
        }
        else {
            // Copies the caller's collection so that later calls for this workspace append to the
            // copy, not to the caller's collection.
            ArrayList<IChangeSetHandle> changesToSuspendList = new ArrayList<IChangeSetHandle>(changesToSuspend);
            suspendRequests.put(workspace, changesToSuspendList);
        }
    }

    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();

        // Children take 4 units per queued workspace for fetching change sets, 1 for the workspace
        // lock and 95 for the work done under the file system lock.
        SubMonitor progress = SubMonitor.convert(monitor, Messages.SuspendOperation_ProgressMessage, 100);

        Set<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        // Receives every fetched change set; these are passed to the workspace lock together with
        // the configurations.
        Collection<IAuditable> determinants = new ArrayList<IAuditable>();

        for (Object key : suspendRequests.keySet()) {
            List<IChangeSetHandle> changeSetHandles = suspendRequests.get(key);
            affectedConfigurations.addAll(getAffectedConfigurations(determinants, (IWorkspaceConnection)key,changeSetHandles,progress.newChild(4)));
        }

        // The write lock covers all affected configurations for the whole run and is released in
        // the finally block even if the run throws.
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, determinants,progress.newChild(1));

        try {
            // run may throw only InvocationTargetException and InterruptedException, so each
            // FileSystemException and TeamRepositoryException below is wrapped in
            // InvocationTargetException.
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    final SubMonitor progress = SubMonitor.convert(monitor, 20);
                    // A single verify operation collects components for all queued workspaces and
                    // is run once.
                    IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());

                    for (Object key : suspendRequests.keySet()) {
                        // Adding is skipped when verification is disabled or the out-of-sync
                        // handler will ignore every out-of-sync share; the verify operation is
                        // still run, just with nothing added.
                        if(verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
                            for (ConfigurationFacade configurationDescriptor : affectedConfigurations) {
                                // Each connection is paired with every affected configuration,
                                // including components found through another workspace's change
                                // sets.
                                verifyOp.addToVerify((IConnection)key, configurationDescriptor.getComponentHandle());
                            }
                        }
                    }

                    try {
                        verifyOp.run(progress.newChild(20));
                    } catch( FileSystemException e ) {
                        throw new InvocationTargetException(e);
                    } catch( TeamRepositoryException e ) {
                        throw new InvocationTargetException(e);
                    }

                    try {
                        // checkin pending changes
                        ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
                        try {
                            // Pending local changes are checked in before any change set is
                            // suspended, so local edits reach the server before the suspend alters
                            // these configurations.
                            checkinPendingChanges(affectedConfigurations,problemHandler,true,progress.newChild(30));
                        } finally {
                            copyFileAreaLock.release(progress);
                        }
                    } catch( FileSystemException e ) {
                        throw new InvocationTargetException(e);
                    } catch( TeamRepositoryException e ) {
                        throw new InvocationTargetException(e);
                    }

                    try {
                        // now suspend the change sets
                        ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
                        ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(Collections.singleton(lockRequest), progress.newChild(1));
                        try {
                            for (Object key : suspendRequests.keySet()) {
                                List<IChangeSetHandle> changeSetHandles = suspendRequests.get(key);
                                // Workspaces are suspended one after another; an exception stops
                                // the loop before the queue is cleared.
                                suspend(affectedConfigurations,(IWorkspaceConnection)key, changeSetHandles, monitor);
                            }
                            suspendRequests.clear();
                        } finally {
                            copyFileAreaLock.release(progress);
                        }
                    } catch( FileSystemException e ) {
                        throw new InvocationTargetException(e);
                    } catch( TeamRepositoryException e ) {
                        throw new InvocationTargetException(e);
                    }
                }
            };

            // Runs the runnable under the file system lock with 95 of the 100 units.
            runWithinFileSystemLock(runnableWithProgress,Messages.SuspendOperation_0,progress.newChild(95));
        } finally {
            WorkspaceLockUtil.release(workspaceLock);
        }
        progress.done();
    }

    /**
     * Suspends one workspace's change sets on the server, applies the returned update report
     * locally, then deals with exclusive locks. It returns early when there are no lock patterns,
     * when the user holds no locks on these change sets, or when no lock remains after filtering
     * by component.
     */
    private void suspend(Set<ConfigurationFacade> affectedConfigurations,IWorkspaceConnection workspaceConnection, Collection changeSetHandles, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Children take 75 units for the server suspend, 50 for the local update, 1 for the
        // patterns, 50 for the held locks, 10 for component filtering and 10 each for release and
        // refresh.
        SubMonitor progress = SubMonitor.convert(monitor, 175);
        if( progress.isCanceled() ) {
            throw new OperationCanceledException();
        }

        if( progress.isCanceled() ) {
            throw new OperationCanceledException();
        }
        // The server applies the suspend and returns a report of what changed in the workspace,
        // which drives the local update.
        IUpdateReport report = workspaceConnection.suspend(changeSetHandles, progress.newChild(75));

        // The report is applied locally with this operation's dilemma handler; verify-in-sync is
        // turned off for this nested operation because execute runs its own verification first.
        IFileSystemOperation op = new UpdateOperation(workspaceConnection, Collections.singletonList(report), 3, problemHandler, null);
        disableVerifyInSync(op);
        op.run(progress.newChild(50));

        List<StringMatcher> matchers = ExclusiveFileLockPatternUtil.getPatternsToMatch(workspaceConnection, progress.newChild(1));
        // Without exclusive lock patterns for this workspace, no locks are looked up, released or
        // refreshed.
        if( matchers.size() == 0 ) {
            return;
        }
        // return the locks held by the user
        Map<IStreamLockReport, IWorkspaceConnection> locksHeld = ExclusiveFileLockPatternUtil.getLocksHeldByUser(workspaceConnection,changeSetHandles, progress.newChild(50));

        // if there aren't any exclusive locks owned by the user
        // we can just return now
        if(locksHeld == null || locksHeld.size() <= 0){
            return;
        }

        // find the locks with the components currently needing
        // to be released
        Map<IStreamLockReport, IWorkspaceConnection> updatedLocksHeld = ExclusiveFileLockPatternUtil.updateComponentLocks(workspaceConnection, locksHeld, progress.newChild(10));

        // Only locks in components that still need releasing are kept by updateComponentLocks; an
        // empty or null result ends the method.
        if(updatedLocksHeld == null || updatedLocksHeld.size() == 0){
            return;
        }

        Map<IStreamLockReport, IWorkspaceConnection> locksToRelease;

        // prompt the user to know which locks should be released
        if(autoReleaseLocks) {
            // With auto release on, the handler is not consulted and every remaining lock is
            // released.
            locksToRelease = updatedLocksHeld;
        } else {
            // The handler returns the subset chosen for release; it is dereferenced below, so it
            // must not be null.
            locksToRelease = problemHandler.locksToRelease(updatedLocksHeld);
        }

        // if the user selected locks to release
        // release all the locks selected or locks found
        if(!locksToRelease.isEmpty()){
            // release the selected locks
            ExclusiveFileLockPatternUtil.releaseLocks(locksToRelease, problemHandler.getLockDilemmaHandler(),progress.newChild(10));
            // refresh the file system to reflect the locks release
            ExclusiveFileLockPatternUtil.refreshFileAttributes(locksToRelease,affectedConfigurations,workspaceConnection,matchers,true,progress.newChild(10));
        }
    }

    /**
     * Finds the sandbox containing a configuration of the given workspace connection
     * @param affectedAreas
     * @param workspaceConnection
     * @param progress
     * @return ISandbox
     * @throws TeamRepositoryException
     */
    private ISandbox getSandbox(Map<ISandbox, Set<ConfigurationFacade>> affectedAreas,IWorkspaceConnection workspaceConnection,SubMonitor progress) throws TeamRepositoryException{
        ISandbox sandbox = null;
        for (ISandbox sb: affectedAreas.keySet()) {
            for( ConfigurationFacade configFacade : affectedAreas.get(sb)) {
                IWorkspaceConnection connection = configFacade.getWorkspaceConnection(progress.newChild(1));
                if(connection != null){
                    // The loop has no break, so when several sandboxes hold this workspace the
                    // last one in map iteration order is returned; null if none does.
                    if(connection.equals(workspaceConnection)){
                        sandbox = sb;
                    }
                }
            }
        }
        return sandbox;
    }

    /**
     * Fetches the complete change sets in one call, adds them to determinants for the workspace
     * lock, and returns one configuration per component they touch, collected in a set.
     */
    private Set<ConfigurationFacade> getAffectedConfigurations(Collection<IAuditable> determinants, IWorkspaceConnection workspaceConnection,List<IChangeSetHandle> changeSetHandles, IProgressMonitor monitor) throws TeamRepositoryException{
        HashSet<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();

        List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSetHandles, 0, monitor);
        determinants.addAll(changeSets);
        for (IChangeSet changeSet: changeSets) {
            // collect the configurations that are currently loaded into the sandbox
            affectedConfigurations.add(new ConfigurationFacade(workspaceConnection, changeSet.getComponent()));
        }
        return affectedConfigurations;
    }

    @Override
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
        // For each queued workspace, refreshes the sandbox areas affected by removing its change
        // sets, using the same queue that execute works from.
        for (Object key : suspendRequests.keySet()) {
            IWorkspaceConnection workspaceConnection = (IWorkspaceConnection)key;
            List<IChangeSetHandle> changeSetHandles = suspendRequests.get(key);
            ChangeSetRefreshUtils.refreshLocalForRemoval(refresher, affectedAreas, workspaceConnection, changeSetHandles, progress);
        }
    }

    /**
     * Read each time a workspace's locks are handled in the private suspend, so it must be set
     * before execute to take effect.
     */
    public void setAutoReleaseLocks(boolean value) {
        this.autoReleaseLocks = value;
    }

}
