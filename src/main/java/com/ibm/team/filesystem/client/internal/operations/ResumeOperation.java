/*
 * Resumes change sets into repository workspaces and brings the local file areas in line with the
 * result. Callers queue change sets per workspace connection with resume(...) before the operation
 * runs, since execute and refreshLocal both read that shared map. execute fetches the queued
 * change sets to work out the affected workspace/component configurations and takes a workspace
 * write lock on them. Inside the file system lock, the private resume optionally verifies sync,
 * locks the copy file areas and checks in pending changes. For each workspace it then resumes on
 * the server, applies the update report locally, and may make a resumed change set current.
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
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IResumeOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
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

/**
 * Inherits its run and refresh flow from the parent operation; this class supplies execute and
 * refreshLocal.
 */
public class ResumeOperation extends ChangeHistoryChangeSetsOperation implements IResumeOperation {

    /**
     * Change sets queued per connection; each resume call appends, so duplicates stay. Being a
     * HashMap, workspaces are processed in unspecified order.
     */
    private final Map<IWorkspaceConnection, List<IChangeSetHandle>> resumeRequests;
    private final ResumeDilemmaHandler problemHandler;

    public ResumeOperation(ResumeDilemmaHandler dilemmaHandler) {
        // A null handler is replaced by the default both here and for the field below, so later
        // steps never see null.
        super(dilemmaHandler == null ? ResumeDilemmaHandler.getDefault_2() : dilemmaHandler);
        this.problemHandler = dilemmaHandler == null ? ResumeDilemmaHandler.getDefault_2() : dilemmaHandler;
        resumeRequests = new HashMap<IWorkspaceConnection, List<IChangeSetHandle>>();
    }

    @Override
    public void resume(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> changesToResume) {
        // Null arguments are rejected before anything is queued, with no message.
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        if (changesToResume == null) {
            throw new IllegalArgumentException();
        }

        // The list is created on first use for a connection, so several resume calls against one
        // workspace end up in a single server resume.
        List<IChangeSetHandle> toResume = resumeRequests.get(workspace);
        if (toResume == null) {
            toResume = new ArrayList<IChangeSetHandle>();
            resumeRequests.put(workspace, toResume);
        }

        toResume.addAll(changesToResume);
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        ThreadCheck.checkLongOpsAllowed();
        // 100 units are split as 4 for finding configurations, 1 for the workspace lock and 95 for
        // the locked resume.
        final SubMonitor progress = SubMonitor.convert(monitor, Messages.ResumeOperation_ProgressMessage, 100);

        Collection<IAuditable> determinants = new ArrayList<IAuditable>();
        // getAffectedConfigurations also fills determinants with the fetched change sets, which
        // the lock acquisition receives next.
        final Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(determinants, progress.newChild(4));
        final FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(affectedConfigurations, determinants, progress.newChild(1));
        try {
            // run may only throw InvocationTargetException or InterruptedException, so the checked
            // file system and repository exceptions are wrapped.
            final IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        resume(affectedConfigurations, monitor);
                    } catch (FileSystemException e) {
                        throw new InvocationTargetException(e);
                    } catch (TeamRepositoryException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            runWithinFileSystemLock(runnableWithProgress, Messages.ResumeOperation_0, progress.newChild(95));
        } finally {
            // Released in finally so a failed or cancelled resume does not leave the workspaces
            // write-locked.
            WorkspaceLockUtil.release(workspaceLock);
        }

        progress.done();
    }

    private void resume(Set<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Fixed work is 1 + 20 for verification, 1 for locking, 20 for check-in and 1 for release
        // (43). Each workspace adds 5 + 45 + 45 + 5 (100), so two workspaces give 243.
        final SubMonitor progress = SubMonitor.convert(monitor, 43 + 100 * resumeRequests.size());
        // Verification is skipped when it is disabled or when the handler would ignore every
        // out-of-sync share anyway.
        if (verifyInSyncEnabled() && !problemHandler.getOutOfSyncDilemmaHandler().willIgnoreAllSharesOutOfSync()) {
            final SubMonitor iterProgress = progress.newChild(1);
            // One parent tick is spread over the configurations, one unit each.
            iterProgress.setWorkRemaining(affectedConfigurations.size());
            IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
            for (ConfigurationFacade configurationDescriptor : affectedConfigurations) {
                verifyOp.addToVerify(configurationDescriptor.getConnection(iterProgress.newChild(1)), configurationDescriptor.getComponentHandle());
            }
            verifyOp.run(progress.newChild(20));
        }

        // Cancellation is checked before the copy file areas are locked and anything is changed.
        if (progress.isCanceled()) {
            throw new OperationCanceledException();
        }

        final ICopyFileAreaLockRequest lockRequest = ICopyFileAreaManager.instance.lockRequestFactory().getLockRequest(affectedConfigurations, true);
        final Collection<ICopyFileAreaLockRequest> lockSet = Collections.singleton(lockRequest);
        final ICopyFileAreasLock copyFileAreaLock = ICopyFileAreaManager.instance.lock(lockSet, progress.newChild(1));
        try {
            // Pending local changes are checked in while the copy file areas are locked, before
            // any resume alters the workspace.
            checkinPendingChanges(affectedConfigurations, problemHandler, true, progress.newChild(20));

            /* For each workspace, perform the resume */
            for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : resumeRequests.entrySet()) {
                IWorkspaceConnection workspaceConnection = entry.getKey();
                List<IChangeSetHandle> changeSetHandles = entry.getValue();

                // Computed before the server resume, so it reflects each component's current
                // change set as it was before resuming.
                Map<IComponentHandle, IChangeSetHandle> changeSetsToMakeCurrent = ResumeOperation.shouldMakeResumedCurrent(workspaceConnection, changeSetHandles, progress.newChild(5));

                if (progress.isCanceled()) {
                    throw new OperationCanceledException();
                }

                IUpdateReport report = workspaceConnection.resume(0, changeSetHandles, progress.newChild(45));

                UpdateOperation updateOp = new UpdateOperation(workspaceConnection, Collections.singletonList(report), 3, problemHandler, null);
                // Any sync verification was already done above, so the update does not repeat it.
                disableVerifyInSync(updateOp);
                updateOp.run(progress.newChild(45));

                final SubMonitor iterMonitor = progress.newChild(5);
                // One unit per component that gets a current change set; the map may be empty.
                iterMonitor.setWorkRemaining(changeSetsToMakeCurrent.size());
                for (IChangeSetHandle toMakeCurrent : changeSetsToMakeCurrent.values()) {
                    workspaceConnection.setCurrentChangeSet(toMakeCurrent, iterMonitor.newChild(1));
                }
            }
        } finally {
            // Released in finally, so the copy file areas are unlocked even when a resume or
            // update throws.
            copyFileAreaLock.release(progress.newChild(1));
        }
    }

    /**
     * Fetches the full change sets and groups the active ones by component item id. A component is
     * chosen only when it has no current change set and exactly one active change set in the list.
     * For example, with two active sets in component A and one in B, B being without a current
     * set, only B's set is returned; inactive sets never count.
     */
    public static Map<IComponentHandle, IChangeSetHandle> shouldMakeResumedCurrent(IWorkspaceConnection workspaceConnection, List<IChangeSetHandle> changeSetHandles,
        IProgressMonitor monitor) throws TeamRepositoryException {
        // Keyed by item id so change sets naming the same component land in one group.
        Map<UUID, List<IChangeSet>> groupedByComponent = new HashMap<UUID, List<IChangeSet>>();
        Map<IComponentHandle, IChangeSetHandle> changeSetsToMakeCurrent = new HashMap<IComponentHandle, IChangeSetHandle>();
        List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSetHandles, 0, monitor);
        for (IChangeSet changeSet : changeSets) {
            if (changeSet.isActive()) {
                IComponentHandle component = changeSet.getComponent();
                List<IChangeSet> gCsets = groupedByComponent.get(component.getItemId());
                if (gCsets == null) {
                    gCsets = new ArrayList<IChangeSet>();
                    groupedByComponent.put(component.getItemId(), gCsets);
                }
                gCsets.add(changeSet);
            }
        }
        for (UUID componentUUID : groupedByComponent.keySet()) {
            // A handle is rebuilt from the item id with no state, which is enough for the
            // current-change-set lookup and as the result key.
            IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentUUID, null);
            IChangeSetHandle currentChangeSetHandle = workspaceConnection.getCurrentChangeSet(componentHandle);
            List<IChangeSet> changeSetsInComponent = groupedByComponent.get(componentUUID);
            // Only a component without a current change set and a single active resumed change set gets one made current
            if (currentChangeSetHandle == null && changeSetsInComponent.size() == 1) {
                changeSetsToMakeCurrent.put(componentHandle, changeSetsInComponent.get(0));
            }
        }
        return changeSetsToMakeCurrent;
    }

    /**
     * Fetches each workspace's queued change sets, adds them all to determinants and records one
     * configuration per connection and component they touch.
     */
    private Set<ConfigurationFacade> getAffectedConfigurations(Collection<IAuditable> determinants, IProgressMonitor monitor) throws TeamRepositoryException {
        HashSet<ConfigurationFacade> affectedConfigurations = new HashSet<ConfigurationFacade>();
        for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : resumeRequests.entrySet()) {
            IWorkspaceConnection workspaceConnection = entry.getKey();
            List<IChangeSetHandle> changeSetHandles = entry.getValue();
            // The same monitor is passed for every workspace without being split.
            List<IChangeSet> changeSets = workspaceConnection.teamRepository().itemManager().fetchCompleteItems(changeSetHandles, 0, monitor);
            determinants.addAll(changeSets);
            for (IChangeSet changeSet : changeSets) {
                affectedConfigurations.add(new ConfigurationFacade(workspaceConnection, changeSet.getComponent()));
            }
        }
        return affectedConfigurations;
    }

    @Override
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        for (Map.Entry<IWorkspaceConnection, List<IChangeSetHandle>> entry : resumeRequests.entrySet()) {
            IWorkspaceConnection workspaceConnection = entry.getKey();
            List<IChangeSetHandle> changeSetHandles = entry.getValue();
            ChangeSetRefreshUtils.refreshLocalForAddition(refresher, affectedAreas, workspaceConnection, changeSetHandles, progress);
        }
    }

}
