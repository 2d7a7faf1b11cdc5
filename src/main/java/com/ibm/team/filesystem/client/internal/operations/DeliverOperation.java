/*
 * Gathers deliveries between pairs of workspace connections and then carries them out as one
 * operation. Callers register work through the deliver overloads, which keep one request per
 * source and target pair and let a whole-workspace or component-scoped request block narrower
 * additions to it. execute computes the affected configurations and takes a write lock on them.
 * Under that lock it runs the precondition checks, applies component additions, removals and
 * replacements to each target, and delivers baselines and change sets, turning lock and
 * history-reordering conflicts into handler prompts. It then offers collected locks for release
 * and refreshes file attributes. setPopulateUpdateReport must be called before execute, and
 * getUpdateReport only after it.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.utils.ChangeSetRefreshUtils;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.ExclusiveFileLockPatternUtil;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.DeliveryRequiresHistoryReorderingException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentAdditionOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentDeletionOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentReplacementOp;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.client.internal.isv.IWorkspaceOperationRunner;
import com.ibm.team.scm.client.internal.isv.IWorkspaceOperationRunner.IWorkspaceOperationRunnable;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.ItemLockedInStreamException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.flow.FlowTable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Deliver operation whose state is filled by the deliver overloads before running and read by
 * execute, refreshLocal and the precondition checks; the verify steps can also switch
 * flowComponents and skipIncomingReplace off or on.
 */
public class DeliverOperation extends ChangeHistoryChangeSetsOperation implements IDeliverOperation {

    /**
     * Never null after construction, because the constructor substitutes the default handler;
     * every dilemma prompt in this class goes through it via getProblemHandler.
     */
    private DeliverDilemmaHandler problemHandler;
    /**
     * One request per distinct source and target pair, keyed by DeliverDescriptor, so repeated
     * deliver calls for the same pair merge into the same request.
     */
    public Map<DeliverDescriptor, DeliverOperationRequest> deliverRequests = new HashMap<DeliverDescriptor, DeliverOperationRequest>();
    /**
     * Starts true; verifyComponentFlowing sets it false when the handler answers 3, and then
     * execute and refreshLocal skip all component addition, removal and replacement work.
     */
    private boolean flowComponents = true;
    /**
     * Set only by verifyOverrideIncomingReplace on a handler answer of 3; execute then drops
     * replacement ops for components that the sync report lists as incoming replaces.
     */
    private boolean skipIncomingReplace = false;
    /**
     * Read once at the start of execute to choose between a recording report and a reporter that
     * records nothing.
     */
    private boolean populateUpdateReport = false;
    /**
     * Null until execute starts; getUpdateReport and setPopulateUpdateReport use that null to tell
     * whether execute has run.
     */
    private IWorkspaceUpdateReporter changes;
	/**
	 * When true, every lock collected during delivery is released without asking the handler which
	 * ones to release.
	 */
	private boolean autoReleaseLocks = false;

    /**
     * Map key for deliverRequests that compares the source and target connections with equals;
     * both must be non-null, since hashCode and equals call methods on them directly.
     */
    public static class DeliverDescriptor {
        public IWorkspaceConnection source;
        public IWorkspaceConnection target;

        public DeliverDescriptor(IWorkspaceConnection source, IWorkspaceConnection target) {
            this.source = source;
            this.target = target;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;

            if (!(other instanceof DeliverDescriptor))
                return false;

            // A null argument already returned false at the instanceof test above, so both casts
            // here are on a real descriptor; source and target must both match.
            if (((DeliverDescriptor) other).source.equals(source) && ((DeliverDescriptor) other).target.equals(target))
                return true;

            return false;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal descriptors always land
            // in the same hash bucket.
            final int prime = 31;
            int result = 1;
            result = prime * result + source.hashCode();
            result = prime * result + target.hashCode();
            return result;
        }
    }

    /**
     * One pending delivery for a source and target pair, holding the baselines, change sets and
     * components inherited from OperationRequest. The two flags record how broad the request is:
     * workspaceContext after the whole-workspace overload, componentContext after a component was
     * added with flowAll false. The deliver overloads use them to ignore later, narrower calls.
     */
    public static class DeliverOperationRequest extends OperationRequest {
        private IWorkspaceConnection targetWorkspace;
        private boolean workspaceContext = false;
        private boolean componentContext = false;

        public DeliverOperationRequest(IWorkspaceConnection workspace, IWorkspaceConnection targetWorkspace, IChangeHistorySyncReport syncReport,
                List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, List<IComponentHandle> components) {
            // The target connection is handed to the superclass as well as kept here, so
            // getTargetWorkspace reads the local copy.
            super(workspace, syncReport, baselines, changeSets, components, targetWorkspace);
            this.targetWorkspace = targetWorkspace;
        }

        public IWorkspaceConnection getTargetWorkspace() {
            return targetWorkspace;
        }

        public boolean isWorkspaceContext() {
            return workspaceContext;
        }

        public void setWorkspaceContext(boolean workspaceContext) {
            this.workspaceContext = workspaceContext;
        }

        public boolean isComponentContext() {
            return componentContext;
        }

        public void setComponentContext(boolean componentContext) {
            this.componentContext = componentContext;
        }

    }

    /**
     * A null handler is replaced by the default from getDefault_2 for both the superclass and
     * problemHandler, so the two always refer to the same kind of handler.
     */
    public DeliverOperation(DeliverDilemmaHandler dilemmaHandler) {
        super(dilemmaHandler == null ? DeliverDilemmaHandler.getDefault_2() : dilemmaHandler);
        problemHandler = (dilemmaHandler == null) ? DeliverDilemmaHandler.getDefault_2() : dilemmaHandler;
        deliverRequests = new HashMap<DeliverDescriptor, DeliverOperationRequest>();
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // The 100 units are split into small slices for configuration lookup, locking and
        // preconditions, 10 for component flow and 88 for the per-request deliveries.
        SubMonitor progress = SubMonitor.convert(monitor, Messages.DeliverOperation_0, 100);
        // The reporter is created here, so setPopulateUpdateReport has no effect once execute has
        // started.
        if (populateUpdateReport) {
            changes = new WorkspaceUpdateReport();
        } else {
            changes = new NullWorkspaceUpdateReporter();
        }

        // Both lists start empty and are filled by the call below; the lock acquisition that
        // follows uses them together with the configurations.
        List<IAuditable> determinants = new ArrayList<IAuditable>();
        List<IContextHandle> targets = new ArrayList<IContextHandle>();
        Collection<ConfigurationFacade> affectedConfigurations = getAffectedDeliverConfigurations(deliverRequests.values(), determinants, targets,
                progress.newChild(1));

        // The lock is taken before the try, so a failure here leaves nothing for the finally block
        // to release.
        FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWriteForConfigurations(affectedConfigurations, targets, determinants, progress.newChild(1));

        // Locks the delivery produced that may be released afterwards, each keyed to its target
        // connection.
        Map<IStreamLockReport, IWorkspaceConnection> locksToRelease = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // Lock conflicts the handler was told about; they are passed to locksWereHeld once after
        // the loop.
        Map<IStreamLockReport, IWorkspaceConnection> locksBeingHeld = new HashMap<IStreamLockReport, IWorkspaceConnection>();
        // Component ops applied for workspaces that have exclusive file lock patterns, passed to
        // refreshFileAttributes at the end.
        Map<IWorkspaceConnection, List<IComponentOp>> workspaceComponentOps = new HashMap<IWorkspaceConnection, List<IComponentOp>>();
        // Cache used by hasPattern so each workspace's pattern lookup happens once per execute.
        Map<IWorkspaceConnection, Boolean> workspaceHasPatterns = new HashMap<IWorkspaceConnection, Boolean>();
        try {
            // The checks run while the write lock is held; any of them can throw to stop the
            // deliver before anything is changed.
            internalRunPreconditions(affectedConfigurations, progress.newChild(1));

            // Component flow stage, applied before change sets so that added components exist in
            // the target when their history is delivered.
            if (flowComponents) {
                progress.subTask(Messages.DeliverOperation_1);
                // Four units per request: affected components, closing change sets, applying ops,
                // and clearing changes plus sync-state upkeep.
                SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(deliverRequests.size() * 4);

                for (DeliverOperationRequest deliverRequest : deliverRequests.values()) {
                    IChangeHistorySyncReport report = deliverRequest.getSyncReport();

                    // Recomputed here rather than reused from verifyComponentFlowing, so its
                    // decisions reflect the request state after the preconditions cleared changes.
                    List<IComponentOp> componentOps = getComponentSynchronizationOps(deliverRequest.isWorkspaceContext(),
                            deliverRequest.getAffectedComponents(loopProgress.newChild(1)), deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace(),
                            report);

                    /* Remove replace component operations if skip incoming replace */
                    if (skipIncomingReplace) {
                        // Iterator removal is needed because the list is modified while it is
                        // traversed.
                        for (Iterator<IComponentOp> itr = componentOps.iterator(); itr.hasNext();) {
                            IComponentOp componentOp = itr.next();
                            if ((componentOp instanceof IComponentReplacementOp) && isIncomingReplace(componentOp.getComponent(), deliverRequest.getSyncReport())) {
                                itr.remove();
                            }
                        }
                    }

                    if (componentOps.size() > 0) {
                        // Active change sets in the source for components about to be added are
                        // closed first; a stream source skips this step.
                        if (!deliverRequest.getWorkspace().isStream()) {
                            List<IChangeSetHandle> csToClose = new ArrayList<IChangeSetHandle>();

                            for (IComponentOp componentOp : componentOps) {
                                if (componentOp instanceof IComponentAdditionOp) {
                                    csToClose.addAll(deliverRequest.getWorkspace().activeChangeSets(componentOp.getComponent()));
                                }
                            }

                            deliverRequest.getWorkspace().closeChangeSets(csToClose, loopProgress.newChild(1));
                        }

                        // The ops are applied to the target connection and then recorded against
                        // it in the update reporter.
                        deliverRequest.getTargetWorkspace().applyComponentOperations(componentOps, loopProgress.newChild(1));

                        changes.recordComponentOps(deliverRequest.getTargetWorkspace(), componentOps);

                        // Ops are kept for the final file-attribute refresh only when the source
                        // workspace has exclusive file lock patterns.
                        boolean hasPattern = hasPattern(deliverRequest.getWorkspace(), workspaceHasPatterns, loopProgress);
                        if (hasPattern) {
                            workspaceComponentOps.put(deliverRequest.getWorkspace(), componentOps);
                        }

                        FlowTable flowTable = (FlowTable) deliverRequest.getWorkspace().getFlowTable();

                        // Sync states are maintained only when the source flow table has a deliver
                        // flow to the resolved target.
                        boolean updateFlowTable = flowTable.getDeliverFlow(deliverRequest.getTargetWorkspace().getResolvedWorkspace(), true) != null;

                        // One unit per op for clearChanges plus ten reserved for the sync-state
                        // add and remove calls, five each.
                        SubMonitor componentOpProgress = loopProgress.newChild(1).setWorkRemaining(componentOps.size() + 10);
                        List<IComponentHandle> syncStatesToAdd = new ArrayList<IComponentHandle>();
                        List<IComponentHandle> syncStatesToRemove = new ArrayList<IComponentHandle>();

                        // Additions gain a sync state only if none exists yet and deletions lose
                        // one only if it exists, so the flow table never gets duplicates or
                        // removals of absent entries.
                        for (IComponentOp componentOp : componentOps) {
                            IComponentHandle component = componentOp.getComponent();
                            if (updateFlowTable) {
                                if (componentOp instanceof IComponentAdditionOp) {
                                    if (!FlowUtils.hasComponentSyncState(component, deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace())) {
                                        syncStatesToAdd.add(component);
                                    }
                                }

                                if (componentOp instanceof IComponentDeletionOp) {
                                    if (FlowUtils.hasComponentSyncState(component, deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace())) {
                                        syncStatesToRemove.add(component);
                                    }
                                }
                            }

                            // Called for every op's component, whether or not the flow table is
                            // updated.
                            deliverRequest.clearChanges(component, componentOpProgress.newChild(1));
                        }

                        if (!syncStatesToAdd.isEmpty()) {
                            FlowUtils.addComponentSyncStates(deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace(), syncStatesToAdd,
                                    componentOpProgress.newChild(5));
                        }

                        // Resetting to 5 gives the removal step its share whether or not the
                        // addition step used its five units; setting 0 afterwards closes out the
                        // budget.
                        componentOpProgress.setWorkRemaining(5);
                        if (!syncStatesToRemove.isEmpty()) {
                            FlowUtils.removeComponentSyncStates(deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace(), syncStatesToRemove,
                                    componentOpProgress.newChild(5));
                        }
                        componentOpProgress.setWorkRemaining(0);
                    }
                }
            }

            // Filled only for workspaces with lock patterns and a successful deliver; read by
            // refreshFileAttributes.
            Map<IWorkspaceConnection, List<IChangeSet>> workspaceDeliveredChangeSets = new HashMap<IWorkspaceConnection, List<IChangeSet>>();

            // Twenty units per request, eighteen of them for the deliver call itself.
            SubMonitor loopProgress = progress.newChild(88).setWorkRemaining(deliverRequests.size() * 20);
            progress.subTask(Messages.DeliverOperation_0);

            // 3 means the lock dilemma has not been answered yet
            int ignoreLocks = 3;
            // Copying the requests to a list gives an index, used to tell the handler how many
            // requests remain. With five requests and a conflict at index 1, it is told 3.
            List<DeliverOperationRequest> deliverRequests2 = new ArrayList<DeliverOperationRequest>(deliverRequests.values());
            for (int i = 0; i < deliverRequests2.size(); i++) {
                DeliverOperationRequest deliverRequest = deliverRequests2.get(i);

                IChangeHistorySyncReport report = deliverRequest.getSyncReport();

                // Requests with nothing but component ops were fully handled in the flow stage and
                // skip delivery here.
                if (deliverRequest.getChangeSets().size() > 0 || deliverRequest.getBaselines().size() > 0) {
                    IChangeHistorySyncReport updatedReport = null;
                    final IWorkspaceConnection targetWorkspaceConnection = deliverRequest.getTargetWorkspace();
                    try {
                        IWorkspaceConnection workspaceConnection = deliverRequest.getWorkspace();
                        // The connection must implement IWorkspaceOperationRunner. The runnable
                        // checks in pending changes as the precondition of the deliver, and the
                        // call returns the component locks the delivery produced.
                        List<IComponentLockReport> componentLocks = ((IWorkspaceOperationRunner) workspaceConnection).runDeliverWithPrecondition(
                                new IWorkspaceOperationRunnable() {

                                    @Override
                                    public void run(IProgressMonitor monitor) throws TeamRepositoryException {
                                        verifyUncheckedInChanges(monitor);
                                    }
                                }, targetWorkspaceConnection, report, deliverRequest.getBaselines(), deliverRequest.getChangeSets(), loopProgress.newChild(18));

                        changes.recordBaselines(targetWorkspaceConnection, deliverRequest.getBaselines(), loopProgress.newChild(1));
                        changes.recordChangeSets(targetWorkspaceConnection, deliverRequest.getChangeSets(), loopProgress.newChild(1));

                        // A fresh comparison after delivery shows which outgoing change sets
                        // remain; it narrows the locks below and later identifies which change
                        // sets were actually delivered.
                        updatedReport = deliverRequest.getWorkspace().compareTo(deliverRequest.getTargetWorkspace(), 0,
                                Collections.EMPTY_LIST, loopProgress.newChild(1));

                        // Locks are narrowed against remaining outgoing change sets only when some
                        // remain; with none left the lock list is kept as returned.
                        if (componentLocks.size() > 0) {
                            final List<IChangeSetHandle> outgoingChangeSetHandles = updatedReport.outgoingChangeSets();

                            if (outgoingChangeSetHandles.size() != 0) {
                                componentLocks = ExclusiveFileLockPatternUtil.updateComponentLocks(componentLocks, deliverRequest.getWorkspace()
                                        .teamRepository(), outgoingChangeSetHandles, loopProgress.newChild(1));
                            }
                        }

                        // Only non-empty lock lists become a stream lock report, so locksToRelease
                        // never holds empty entries.
                        if (componentLocks.size() > 0) {
                            locksToRelease.put(IStreamLockReport.FACTORY.createInstance(targetWorkspaceConnection.getResolvedWorkspace(), componentLocks),
                                    targetWorkspaceConnection);
                        }

                    } catch (ItemLockedInStreamException e) {
                        IStreamLockReport lockReport = e.getLockReport();
                        // Without a lock report there is nothing to offer the handler, so the
                        // exception propagates unchanged.
                        if (lockReport == null) {
                            throw e;
                        }
                        locksBeingHeld.put(lockReport, targetWorkspaceConnection);
                        // Only the first conflict prompts; answer 1 cancels, 2 fails with the
                        // original cause, and any other answer continues with the next request.
                        if (ignoreLocks == 3) {
                            ignoreLocks = getProblemHandler().lockBeingHeld(lockReport, targetWorkspaceConnection, deliverRequests2.size() - i - 1);
                            switch (ignoreLocks) {
                            case 1:
                                throw new OperationCanceledException(e.getMessage());
                            case 2:
                                throw new FileSystemException(e);
                            }
                        }
                    } catch (DeliveryRequiresHistoryReorderingException e) {
                        // The two units given to this branch are split three ways: fetching the
                        // component, harmonizing history and running the update.
                        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(loopProgress, 2);
                        SubMonitor subMonitor = SubMonitor.convert(subProgressMonitor, 3);

                        IWorkspaceConnection source = deliverRequest.getWorkspace();
                        IComponentHandle componentHandle = e.getComponent();
                        IComponent component = (IComponent) source.teamRepository().itemManager()
                                .fetchCompleteItem(componentHandle, 0, subMonitor.newChild(1));

                        int deliveryRequiresHistoryReordering = getProblemHandler().deliveryRequiresHistoryReordering(source, targetWorkspaceConnection,
                                component);
                        // Answer 0 harmonizes the source history with the target and runs an
                        // update on the source; 1 cancels, 2 fails, and any other answer skips
                        // this request.
                        switch (deliveryRequiresHistoryReordering) {
                        case 1:
                            throw new OperationCanceledException(e.getMessage());
                        case 2:
                            throw new FileSystemException(e);
                        case 0:
                            IUpdateReport updateReport = source.harmonizeHistory(targetWorkspaceConnection, e.getComponent(), subMonitor.newChild(1));
                            IFileSystemOperation updateOperation = new UpdateOperation(source, Collections.singletonList(updateReport),
                                    3, problemHandler, null);
                            // Verification of sync is turned off for this nested update before it
                            // is run.
                            disableVerifyInSync(updateOperation);
                            // Failures of the nested update are collected as status instead of
                            // thrown, so the remaining requests are still delivered.
                            try {
                                updateOperation.run(subMonitor.newChild(1));
                            } catch (FileSystemException e1) {
                                collectStatus(FileSystemStatusUtil.getStatusFor(e1));
                            } catch (TeamRepositoryException e1) {
                                collectStatus(FileSystemStatusUtil.getStatusFor(e1));
                            }
                        }
                    }

                    // updatedReport stays null when either exception was caught, so delivered
                    // change sets are gathered only after a successful deliver.
                    boolean hasPattern = hasPattern(deliverRequest.getWorkspace(), workspaceHasPatterns, loopProgress);
                    if (hasPattern && updatedReport != null) {
                        getDeliveredChangeSets(deliverRequest, updatedReport, workspaceDeliveredChangeSets, loopProgress);
                    }
                }
            }

            // Called once with every recorded conflict, even when the map is empty.
            getProblemHandler().locksWereHeld(locksBeingHeld);

            Map<IStreamLockReport, IWorkspaceConnection> locksToRelease2;
            if (autoReleaseLocks) {
            	locksToRelease2 = locksToRelease;
            } else {
            	// The handler returns the subset of collected locks that should be released.
            	locksToRelease2 = getProblemHandler().locksToRelease(locksToRelease);
            }
            if (locksToRelease2.size() > 0) {
                // All selected locks are queued on one unlock operation, which is run once after
                // the loop.
                IUnlockOperation unlockOperation = new UnlockOperation(getProblemHandler().getLockDilemmaHandler());
                for (Entry<IStreamLockReport, IWorkspaceConnection> entry : locksToRelease2.entrySet()) {
                    List<LockEntry> locksEntries = LockEntry.createEntries(entry.getValue().teamRepository(), entry.getKey());
                    for (LockEntry lockEntry : locksEntries) {
                        // Each queued entry takes one unit from the outer progress while its
                        // workspace connection is resolved.
                        unlockOperation.unlock(lockEntry.getWorkspaceConnection(progress.newChild(1)), lockEntry.getComponent(), lockEntry.getVersionable(),
                                lockEntry.getContributor());
                    }
                }
                unlockOperation.run(progress.newChild(1));
            }

            // Runs after locks are released, using the ops and delivered change sets gathered for
            // workspaces with lock patterns.
            ExclusiveFileLockPatternUtil.refreshFileAttributes(affectedConfigurations, workspaceDeliveredChangeSets, workspaceComponentOps, true, progress);
        } finally {
            // The workspace lock is released even when a check, a prompt or the delivery throws.
            WorkspaceLockUtil.release(workspaceLock);
            progress.done();
        }
    }

    /**
     * Returns whether the workspace's default flow target defines exclusive file lock patterns,
     * caching the answer in the given map. A failed lookup of the default flow connection counts
     * as no pattern, and false results are cached too, so a workspace is queried at most once per
     * execute.
     */
    private boolean hasPattern(IWorkspaceConnection workspaceConnection, Map<IWorkspaceConnection, Boolean> workspaceHasPatterns, SubMonitor loopProgress) {
        Boolean hasPattern = workspaceHasPatterns.get(workspaceConnection);
        if (hasPattern != null) {
            return hasPattern;
        }

        hasPattern = Boolean.FALSE;

        IWorkspaceConnection defaultFlowConnection = null;
        try {
            defaultFlowConnection = ExclusiveFileLockPatternUtil.getDefaultFlowConnection(workspaceConnection, loopProgress);
        } catch (TeamRepositoryException e) {
        }

        if (defaultFlowConnection != null) {
            String exclusiveFileLockPattern = defaultFlowConnection.getExclusiveFileLockPatterns();
            // Null and empty pattern strings both mean no pattern.
            hasPattern = exclusiveFileLockPattern != null && exclusiveFileLockPattern.length() > 0;
        }

        workspaceHasPatterns.put(workspaceConnection, hasPattern);
        return hasPattern;
    }

    /**
     * Finds the change sets that the delivery removed from the outgoing list: those in the
     * request's original report but missing from updatedReport, compared by item id. With original
     * outgoing A, B, C and updated outgoing C, A and B count as delivered. Their full items are
     * fetched and stored for the workspace unless a list is already stored, in which case the
     * earlier list is kept. A failed fetch leaves the map unchanged.
     */
    private void getDeliveredChangeSets(DeliverOperationRequest deliverRequest, final IChangeHistorySyncReport updatedReport,
            Map<IWorkspaceConnection, List<IChangeSet>> workspaceDeliveredChangeSets, SubMonitor loopProgress) throws TeamRepositoryException {
        IChangeHistorySyncReport report = deliverRequest.getSyncReport();
        List<IChangeSetHandle> deliveredChangeSetHandles = new ArrayList<IChangeSetHandle>();

        for (IChangeSetHandle changeSetHandle : report.outgoingChangeSets()) {
            boolean found = false;
            for (IChangeSetHandle changeSetHandle2 : updatedReport.outgoingChangeSets()) {
                if (changeSetHandle.getItemId().equals(changeSetHandle2.getItemId())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                deliveredChangeSetHandles.add(changeSetHandle);
            }
        }

        if (deliveredChangeSetHandles.size() > 0) {
            // The items are fetched through the source workspace's repository item manager.
            IItemManager itemManager = deliverRequest.getSourceWorkspace().teamRepository().itemManager();
            try {
                List<IChangeSet> deliveredChangeSets = itemManager.fetchCompleteItems(deliveredChangeSetHandles, 0, loopProgress.newChild(1));
                if (!workspaceDeliveredChangeSets.containsKey(deliverRequest.getWorkspace())) {
                    workspaceDeliveredChangeSets.put(deliverRequest.getWorkspace(), deliveredChangeSets);
                }
            } catch (TeamRepositoryException e) {
            }
        }

    }

    /**
     * Collects every target that is not the source's default outgoing collaboration, including
     * sources with no default at all, and asks the handler once for all of them. Answer 0
     * continues, 1 cancels, and 2 or any other value fails.
     */
    private void verifyNonDefaultTargets() throws FileSystemException, TeamRepositoryException {
        List<IWorkspaceConnection> nonDefaultTargets = new ArrayList<IWorkspaceConnection>(1);
        for (DeliverOperationRequest deliverRequest : deliverRequests.values()) {
            IWorkspaceConnection source = deliverRequest.getWorkspace();
            IWorkspaceConnection target = deliverRequest.getTargetWorkspace();

            ConnectionDescriptor defaultTarget = FlowTableUtil.getDefaultOutgoingCollaborationDescriptor(source);

            if (defaultTarget == null || !defaultTarget.connectionHandle.sameItemId(target.getResolvedWorkspace())) {
                nonDefaultTargets.add(target);
            }
        }

        if (nonDefaultTargets.size() > 0) {
            int result = getProblemHandler().notDefaultTarget(nonDefaultTargets);
            switch (result) {
            case 0:
                break;
            case 1:
                throw new OperationCanceledException();
            case 2:
            default:
                throw new FileSystemException(Messages.DeliverOperation_2);
            }
        }
    }

    /**
     * Gathers, across all requests, the affected components that the sync report lists as incoming
     * replaces and asks the handler once. Answer 1 cancels and 2 fails. Answer 3 sets
     * skipIncomingReplace and clears those components' changes from every request; any other
     * answer continues with the replaces left in place.
     */
    private void verifyOverrideIncomingReplace(final SubMonitor monitor) throws TeamRepositoryException {
        List<ItemId<IComponent>> componentsWithIncomingReplace = new ArrayList<ItemId<IComponent>>();
        List<IComponentHandle> componentsToDeliver;
        for (DeliverOperationRequest deliverRequest : deliverRequests.values()) {
            componentsToDeliver = deliverRequest.getAffectedComponents(monitor.newChild(1));
            List<ItemId<IComponent>> componentsWithReplace = getComponentsWithIncomingReplace(componentsToDeliver, deliverRequest.getSyncReport());

            componentsWithIncomingReplace.addAll(componentsWithReplace);
        }

        if (!componentsWithIncomingReplace.isEmpty()) {
            List<IComponentHandle> affectedComponents = ItemLists.idsToHandles(componentsWithIncomingReplace);
            int result = getProblemHandler().deliveryWithIncomingReplace(affectedComponents, monitor);
            if (result == 1) {
                throw new OperationCanceledException();
            } else if (result == 2) {
                throw new FileSystemException(Messages.DeliverOperation_4);
            } else if (result == 3) {
                setSkipIncomingReplace(true);

                for (DeliverOperationRequest deliverRequest : deliverRequests.values()) {
                    List<IComponentHandle> impactedComponents = deliverRequest.getAffectedComponents(monitor.newChild(1));
                    for (IComponentHandle componentHandle : impactedComponents) {
                        // Membership is tested by ItemId, so different handle instances for the
                        // same component match.
                        if (componentsWithIncomingReplace.contains(new ItemId<IComponent>(componentHandle))) {
                            deliverRequest.clearChanges(componentHandle, monitor.newChild(1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes each request's component ops and reports additions, removals and replacements to
     * the handler in one prompt. Answer 1 cancels, 2 fails, and 3 turns component flow off and
     * clears changes for added and removed components. Replaced components are not cleared on
     * answer 3.
     */
    private void verifyComponentFlowing(final SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        List<UUID> affectedComponents = new ArrayList<UUID>();

        monitor.setWorkRemaining(4);

        List<DeliverDilemmaHandler.IWorkspaceComponentOperations> wco = new ArrayList<DeliverDilemmaHandler.IWorkspaceComponentOperations>();
        // These three lists are created once before the loop, so every entry handed to the handler
        // returns the same lists, holding components from all requests processed so far.
        final List<IComponentHandle> added = new ArrayList<IComponentHandle>();
        final List<IComponentHandle> removed = new ArrayList<IComponentHandle>();
        final List<IComponentHandle> replaced = new ArrayList<IComponentHandle>();

        List<IComponentOp> componentOps;
        Iterator<IComponentOp> itr;
        IComponentOp componentOp;
        IComponentHandle component;

        for (final DeliverOperationRequest deliverRequest : deliverRequests.values()) {

            componentOps = getComponentSynchronizationOps(deliverRequest.isWorkspaceContext(),
                    deliverRequest.getAffectedComponents(monitor.newChild(1)), deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace(),
                    deliverRequest.getSyncReport());

            itr = componentOps.iterator();
            while (itr.hasNext()) {
                componentOp = itr.next();
                component = componentOp.getComponent();
                affectedComponents.add(component.getItemId());

                if (componentOp instanceof IComponentAdditionOp) {
                    added.add(component);
                } else if (componentOp instanceof IComponentDeletionOp) {
                    removed.add(component);
                } else if (componentOp instanceof IComponentReplacementOp) {
                    replaced.add(component);
                }
            }

            // Additions and removals count only for requests that are not in component context;
            // replacements always lead to an entry.
            boolean needToReportAddsAndRemoves = !deliverRequest.isComponentContext() && (added.size() > 0 || removed.size() > 0);

            if (needToReportAddsAndRemoves || replaced.size() > 0) {
                wco.add(new DeliverDilemmaHandler.IWorkspaceComponentOperations() {

                    @Override
                    public IWorkspaceConnection getSourceWorkspace() {
                        return deliverRequest.getWorkspace();
                    }

                    @Override
                    public IWorkspaceConnection getTargetWorkspace() {
                        return deliverRequest.getTargetWorkspace();
                    }

                    @Override
                    public List<IComponentHandle> getReplacedComponents() {
                        return replaced;
                    }

                    @Override
                    public List<IComponentHandle> getRemovedComponents() {
                        return removed;
                    }

                    @Override
                    public List<IComponentHandle> getAddedComponents() {
                        return added;
                    }
                });
            }
        }

        if (!wco.isEmpty()) {
            // Entries are reported together, so one answer applies to all requests.
            int result = getProblemHandler().componentsToBeAddedRemovedOrReplaced(wco, monitor.newChild(1));
            if (result == 1) {
                throw new OperationCanceledException();
            } else if (result == 2) {
                throw new FileSystemException(Messages.DeliverOperation_3);
            } else if (result == 3) {
                setFlowComponents(false);

                for (DeliverOperationRequest deliverRequest : deliverRequests.values()) {
                    List<IComponentHandle> impactedComponents = deliverRequest.getAffectedComponents(monitor.newChild(1));
                    for (IComponentHandle componentHandle : impactedComponents) {
                        for (IComponentHandle changedComponent : removed) {
                            if (changedComponent.getItemId().equals(componentHandle.getItemId())) {
                                // The item-id check against affectedComponents limits clearing to
                                // components that actually had an op.
                                if (affectedComponents.contains(componentHandle.getItemId())) {
                                    deliverRequest.clearChanges(componentHandle, monitor.newChild(1));
                                }
                            }
                        }

                        for (IComponentHandle changedComponent : added) {
                            if (changedComponent.getItemId().equals(componentHandle.getItemId())) {
                                if (affectedComponents.contains(componentHandle.getItemId())) {
                                    deliverRequest.clearChanges(componentHandle, monitor.newChild(1));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers a whole-workspace delivery. The request is stored before the per-component calls,
     * so each of those finds it and adds its component; only afterwards is workspaceContext set,
     * after which narrower calls for this pair are ignored. If the component list cannot be read,
     * the request stays empty of components.
     */
    @Override
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
            IChangeHistorySyncReport report) {

        DeliverOperationRequest request = new DeliverOperationRequest(sourceWorkspace, targetWorkspace, report, new ArrayList<IBaselineHandle>(),
                new ArrayList<IChangeSetHandle>(), new ArrayList<IComponentHandle>());

        // Delivering a workspace to itself is a no-op and registers nothing.
        if (sourceWorkspace.getResolvedWorkspace().sameItemId(targetWorkspace.getResolvedWorkspace())) {
            return;
        }

        List<IComponentHandle> components = new ArrayList<IComponentHandle>();
        try {
            components.addAll(sourceWorkspace.getComponents());
        } catch (TeamRepositoryException e) {

        }

        deliverRequests.put(new DeliverDescriptor(sourceWorkspace, targetWorkspace), request);

        for (IComponentHandle componentHandle : components) {
            deliver(sourceWorkspace, targetWorkspace, report, componentHandle);
        }

        request.setWorkspaceContext(true);
    }

    /**
     * Adds one component to the pair's request unless the pair is already in workspace context. A
     * new request is marked component-scoped when flowAll is false. A component already in the
     * request is skipped; otherwise the report is replaced by the given one and
     * selectWhatToDeliver picks its baseline and change sets.
     */
    @Override
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
            IChangeHistorySyncReport report, IComponentHandle component, boolean flowAll) {

        if (sourceWorkspace.getResolvedWorkspace().sameItemId(targetWorkspace.getResolvedWorkspace())) {
            return;
        }

        DeliverDescriptor deliverKey = new DeliverDescriptor(sourceWorkspace, targetWorkspace);
        DeliverOperationRequest request = deliverRequests.get(deliverKey);
        if (request != null && request.isWorkspaceContext()) {
            return;
        }

        if (request == null) {
            List<IComponentHandle> components = new ArrayList<IComponentHandle>();
            request = new DeliverOperationRequest(sourceWorkspace, targetWorkspace, report, new ArrayList<IBaselineHandle>(), new ArrayList<IChangeSetHandle>(),
                    components);
            request.setComponentContext(!flowAll);

            deliverRequests.put(deliverKey, request);
        }

        if (!request.getComponents().contains(component)) {
            request.setReport(report);
            request.addComponent(component);

            selectWhatToDeliver(sourceWorkspace, targetWorkspace, component, report, request);
        }
    }

    /**
     * Delegates with flowAll false, so a newly created request becomes component-scoped.
     */
    @Override
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
            IChangeHistorySyncReport report, IComponentHandle component) {
        deliver(sourceWorkspace, targetWorkspace, report, component, false);
    }

    /**
     * Adds explicit change sets, but ignores them when the pair's request is workspace- or
     * component-scoped, since those already select what to deliver.
     */
    @Override
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
            IChangeHistorySyncReport report, List<? extends IChangeSetHandle> changeSets) {

        if (sourceWorkspace.getResolvedWorkspace().sameItemId(targetWorkspace.getResolvedWorkspace())) {
            return;
        }

        DeliverDescriptor deliverKey = new DeliverDescriptor(sourceWorkspace, targetWorkspace);
        DeliverOperationRequest request = deliverRequests.get(deliverKey);
        if (request != null && (request.isWorkspaceContext() || request.isComponentContext())) {
            return;
        }

        if (request == null) {
            request = new DeliverOperationRequest(sourceWorkspace, targetWorkspace, report, new ArrayList<IBaselineHandle>(), new ArrayList<IChangeSetHandle>(),
                    new ArrayList<IComponentHandle>());
            deliverRequests.put(deliverKey, request);
        }

        request.addChangeSet(changeSets);
    }

    /**
     * Appends explicit baselines, change sets and components; only a workspace-scoped request
     * ignores them.
     */
    @Override
    public void deliver(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace,
            IChangeHistorySyncReport report, List<IBaselineHandle> baselines, List<IChangeSetHandle> changeSets, List<IComponentHandle> components)
            throws TeamRepositoryException {

        if (sourceWorkspace.getResolvedWorkspace().sameItemId(targetWorkspace.getResolvedWorkspace())) {
            return;
        }

        DeliverDescriptor deliverKey = new DeliverDescriptor(sourceWorkspace, targetWorkspace);
        DeliverOperationRequest request = deliverRequests.get(deliverKey);
        if (request != null && request.isWorkspaceContext()) {
            return;
        }

        if (request == null) {
            request = new DeliverOperationRequest(sourceWorkspace, targetWorkspace, report, new ArrayList<IBaselineHandle>(), new ArrayList<IChangeSetHandle>(),
                    new ArrayList<IComponentHandle>());
            deliverRequests.put(deliverKey, request);
        }

        request.addChangeSet(changeSets);
        request.addBaseline(baselines);
        request.addComponent(components);
    }

    /**
     * Called with false by verifyComponentFlowing on a handler answer of 3.
     */
    protected void setFlowComponents(boolean flowComponents) {
        this.flowComponents = flowComponents;
    }

    protected void setSkipIncomingReplace(boolean skipIncomingReplace) {
        this.skipIncomingReplace = skipIncomingReplace;
    }

    protected Collection<DeliverOperationRequest> getDeliverRequests() {
        return deliverRequests.values();
    }

    protected DeliverDilemmaHandler getProblemHandler() {
        return problemHandler;
    }

    /**
     * Extends getAffectedConfigurations by adding the resolved target and then the resolved source
     * of every request to targets, so it gains two entries per request.
     */
    protected Set<ConfigurationFacade> getAffectedDeliverConfigurations(Collection<DeliverOperationRequest> requests, List<IAuditable> determinants,
            List<IContextHandle> targets, IProgressMonitor monitor) throws TeamRepositoryException {
        Set<ConfigurationFacade> descriptors = getAffectedConfigurations(requests, determinants, monitor);
        for (DeliverOperationRequest deliverOperationRequest : requests) {
            targets.add(deliverOperationRequest.getTargetWorkspace().getResolvedWorkspace());
            targets.add(deliverOperationRequest.getWorkspace().getResolvedWorkspace());
        }

        return descriptors;
    }

    /**
     * One progress unit per request; collecting into a set merges configurations shared by several
     * requests.
     */
    protected Set<ConfigurationFacade> getAffectedConfigurations(Collection<? extends OperationRequest> acceptRequests, List<IAuditable> determinants,
            IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, acceptRequests.size());
        Set<ConfigurationFacade> configurations = new HashSet<ConfigurationFacade>();
        for (OperationRequest acceptRequest : acceptRequests) {
            configurations.addAll(acceptRequest.getAffectedConfigurations(determinants, monitor.newChild(1)));
        }
        return configurations;
    }

    /**
     * Checks in pending changes in the configurations affected by the deliver.
     * 
     * @param monitor
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    protected final void verifyUncheckedInChanges(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // The determinants and targets lists are thrown away; only the configurations are needed
        // for check-in.
        Set<ConfigurationFacade> affectedConfigurations = getAffectedDeliverConfigurations(getDeliverRequests(), new ArrayList<IAuditable>(3),
                new ArrayList<IContextHandle>(3), progress.newChild(1));
        checkinPendingChanges(affectedConfigurations, problemHandler, false, progress.newChild(99));
    }

    /**
     * Picks the component's content for the request. An outgoing replace marks the request as a
     * replace and still continues. If the source and target bases differ and the source basis is
     * among the outgoing baselines, that basis plus the change sets after it are added and the
     * method returns. Otherwise, including when the component is not in the workspace, all
     * outgoing change sets of the component are added.
     */
    private void selectWhatToDeliver(IWorkspaceConnection source, IWorkspaceConnection target, IComponentHandle component, IChangeHistorySyncReport report,
            OperationRequest request) {
        try {

            if (isOutgoingReplace(component, report)) {
                trace(NLS.bind("Component {0} is an outgoing replace", component.getItemId().getUuidValue()));
                request.setReplace(true);
            }

            IBaselineHandle sourceBasis = source.getComponentInfo(component).basis();
            IBaselineHandle targetBasis = target.getComponentInfo(component).basis();

            if (sourceBasis.sameItemId(targetBasis)) {
                trace(NLS.bind("The source basis {0} is the same as the target basis", sourceBasis.getItemId().getUuidValue()));
            } else {
                List<ItemId<IItem>> outgoingBaselines = ItemLists.handlesToIds(report.outgoingBaselines(component));
                if (outgoingBaselines.contains(ItemId.create(sourceBasis))) {
                    request.addBaseline(sourceBasis);
                    request.addChangeSet(report.outgoingChangeSetsAfterBasis(component));
                    trace(NLS.bind("The source basis {0} is being delivered along with any change sets after the basis", sourceBasis.getItemId()
                            .getUuidValue()));
                    return;
                }
                trace(NLS.bind("The source basis {0} is not outgoing", sourceBasis.getItemId().getUuidValue()));
            }

        } catch (ComponentNotInWorkspaceException e) {
            trace(NLS.bind("Component {0} is not in the workspace", component.getItemId().getUuidValue()));
        }

        request.addChangeSet(report.outgoingChangeSets(component));
    }

    /**
     * Writes only when a log exists and trace is enabled; callers still format the message
     * beforehand.
     */
    private void trace(String message) {
        Log log = LoggingHelper.getLog(getClass());
        if (log != null && log.isTraceEnabled()) {
            log.trace(message);
        }
    }

    /**
     * Runs the same checks as execute but without taking the workspace lock and without collecting
     * the source and target contexts.
     */
    @Override
    public void runPreConditionsOnly(IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Set<ConfigurationFacade> affectedConfigurations = getAffectedConfigurations(getDeliverRequests(), new ArrayList<IAuditable>(3), progress.newChild(10));
        internalRunPreconditions(affectedConfigurations, progress.newChild(90));
    }

    /**
     * Order matters: sync is checked first, then targets, then incoming replaces, whose clearing
     * of changes is seen by the component-flow check, and pending check-ins run last. Any step may
     * throw to stop the operation.
     */
    private void internalRunPreconditions(Collection<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws FileSystemException,
            TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 25);
        verifyInSync(affectedConfigurations, progress.newChild(10));
        verifyNonDefaultTargets();
        verifyOverrideIncomingReplace(progress.newChild(5));
        verifyComponentFlowing(progress.newChild(5));
        verifyUncheckedInChanges(progress.newChild(5));
    }

    /**
     * Verifies that all of the affected configurations are in sync before continuing.
     * 
     * @param monitor
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    private void verifyInSync(Collection<ConfigurationFacade> affectedConfigurations, IProgressMonitor monitor) throws TeamRepositoryException,
            FileSystemException {
        // One unit per configuration for resolving its connection plus 100 for the verify run.
        SubMonitor progress = SubMonitor.convert(monitor, 100 + affectedConfigurations.size());
        IVerifyInSyncOperation op = IOperationFactory.instance.getVerifyInSyncOperation(problemHandler.getOutOfSyncDilemmaHandler());
        for (ConfigurationFacade configuration : affectedConfigurations) {
            op.addToVerify(configuration.getConnection(progress.newChild(1)), configuration.getComponentHandle());
        }
        op.run(progress.newChild(100));
    }

    /**
     * Two units per request: the first for refreshing after the delivered change sets, the second
     * for baseline changes and component ops. When components do not flow, one unit is consumed
     * explicitly so the budget still adds up. Only addition and replacement ops have a seed
     * connection to refresh from; removals take their unit and are skipped.
     */
    @Override
    protected void refreshLocal(IFilesystemRefresher refresher, Map<ISandbox, Set<ConfigurationFacade>> affectedAreas, IProgressMonitor progress)
            throws FileSystemException, TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, Messages.DeliverOperation_REFRESHING_LOCAL_FILESYSTEM, deliverRequests.size() * 2);
        for (Entry<DeliverDescriptor, DeliverOperationRequest> entry : deliverRequests.entrySet()) {
            DeliverOperationRequest deliverRequest = entry.getValue();
            ChangeSetRefreshUtils.refreshLocalForAddition(refresher, affectedAreas, entry.getKey().source, deliverRequest.getChangeSets(), monitor.newChild(1));

            ChangeSetRefreshUtils.refreshForBaselineChange(refresher, affectedAreas.keySet(), entry.getKey().source, deliverRequest.getBaselines(),
                    monitor.newChild(1));

            if (!flowComponents) {
                monitor.newChild(1);
                continue;
            }

            IChangeHistorySyncReport report = deliverRequest.getSyncReport();

            List<IComponentOp> componentOps = getComponentSynchronizationOps(deliverRequest.isWorkspaceContext(),
                    deliverRequest.getAffectedComponents(monitor.newChild(1)), deliverRequest.getWorkspace(), deliverRequest.getTargetWorkspace(), report);

            if (componentOps.size() > 0) {
                SubMonitor opsMon = monitor.newChild(1);
                opsMon.setWorkRemaining(componentOps.size());
                for (IComponentOp op : componentOps) {
                    IConnection conn;
                    if (op instanceof IComponentAdditionOp) {
                        conn = ((IComponentAdditionOp) op).getSeedConnection();
                    } else if (op instanceof IComponentReplacementOp) {
                        conn = ((IComponentReplacementOp) op).getSeedConnection();
                    } else {
                        opsMon.newChild(1);
                        continue;
                    }
                    refresher.addToRefresh(affectedAreas.keySet(), conn.getContextHandle(), op.getComponent(), opsMon.newChild(1));
                }
            }
        }
        monitor.done();
    }

    /**
     * Throws until execute has created the reporter.
     */
    @Override
    public IWorkspaceUpdateReport getUpdateReport() {
        if (changes == null) {
            throw new IllegalStateException();
        }
        return changes.getReport();
    }

    /**
     * Throws once execute has created the reporter, so the choice must be made before running.
     */
    @Override
    public void setPopulateUpdateReport(boolean shouldPopulate) {
        if (changes != null) {
            throw new IllegalStateException();
        }
        populateUpdateReport = shouldPopulate;
    }

	@Override
	public void setAutoReleaseLocks(boolean value) {
		autoReleaseLocks = value;
	}

    /**
     * Decides per component whether the target needs an add, remove or replace. Present in both
     * lists: replace, only for an outgoing replace. Only in localComponents: add, except between
     * two streams where the source has no deliver flow and the target accepts from the source, in
     * which case add only if the target has no sync state for it. Only in remoteComponents: remove
     * if a deliver flow exists and the source has a sync state, or between streams with no deliver
     * flow if the target accepts from the source and has a sync state. In neither list: no op.
     */
    private List<IComponentOp> getComponentSynchronizationOps(boolean workspaceContext, List<? extends IComponentHandle> components,
            IWorkspaceConnection source, IWorkspaceConnection target, IChangeHistorySyncReport report) {
        List<ItemId<IComponent>> remoteComponents = ItemLists.handlesToIds(report.remoteComponents());
        List<ItemId<IComponent>> localComponents = ItemLists.handlesToIds(report.localComponents());
        Set<ItemId<IComponent>> affectedComponents = new HashSet<ItemId<IComponent>>();

        affectedComponents.addAll(ItemLists.handlesToIds(components));
        if (workspaceContext) {
            // In workspace context, components with a recorded sync state toward the target are
            // considered too, which lets removals be found for components the source no longer
            // has.
            affectedComponents.addAll(ItemLists.handlesToIds(FlowUtils.getComponentsSyncState(source.getFlowTable(), target.getResolvedWorkspace())));
        }

        List<IComponentOp> componentOps = new ArrayList<IComponentOp>();
        IComponentOp op;
        IComponentHandle componentHandle;
        // The set removes duplicate components, so each gets at most one op; set iteration order
        // is not fixed.
        for (ItemId<IComponent> componentId : affectedComponents) {
            op = null;

            boolean existsLocal = localComponents.contains(componentId);
            boolean existsRemote = remoteComponents.contains(componentId);

            componentHandle = (IComponentHandle) componentId.toHandle();
            if (existsLocal && existsRemote) {// replace
                if (isOutgoingReplace(componentHandle, report)) {
                    op = target.componentOpFactory().replaceComponent(componentHandle, source, false);
                }
            } else if (existsLocal && !existsRemote) {
                if (!FlowUtils.hasDeliverFlow(source, target) && target.isStream() && source.isStream() && FlowUtils.hasAcceptFlow(target, source)) {
                    if (!FlowUtils.hasComponentSyncState(componentHandle, target, source)) { // add
                        op = target.componentOpFactory().addComponent(componentHandle, source, false);
                    }
                } else {
                    op = target.componentOpFactory().addComponent(componentHandle, source, false);
                }
            } else if (!existsLocal && existsRemote) {
                boolean hasDeliverFlow = FlowUtils.hasDeliverFlow(source, target);
                if (hasDeliverFlow && FlowUtils.hasComponentSyncState(componentHandle, source, target)) {
                    op = target.componentOpFactory().removeComponent(componentHandle, false);

                } else if (!hasDeliverFlow && target.isStream() && source.isStream()) {
                    if (FlowUtils.hasAcceptFlow(target, source) && FlowUtils.hasComponentSyncState(componentHandle, target, source)) {
                        op = target.componentOpFactory().removeComponent(componentHandle, false);
                    }
                }
            }

            if (op != null) {
                componentOps.add(op);
            }

        }

        return componentOps;
    }

    /**
     * Compares by item id against the report's outgoing replaced components; a null report means
     * no replace.
     */
    private boolean isOutgoingReplace(IComponentHandle component, IChangeHistorySyncReport report) {
        if (report != null) {
            for (Object item : report.getOutgoingReplacedComponents()) {
                IComponentHandle replaced = (IComponentHandle) item;
                if (component.sameItemId(replaced)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deduplicates the given components through a set, so the result holds each qualifying
     * component once in no fixed order.
     */
    private List<ItemId<IComponent>> getComponentsWithIncomingReplace(List<? extends IComponentHandle> components, IChangeHistorySyncReport report) {

        Set<ItemId<IComponent>> affectedComponents = new HashSet<ItemId<IComponent>>();
        affectedComponents.addAll(ItemLists.handlesToIds(components));

        List<ItemId<IComponent>> componentsWithIncomingReplace = new ArrayList<ItemId<IComponent>>();
        for (ItemId<IComponent> componentId : affectedComponents) {
            IComponentHandle componentHandle = (IComponentHandle) componentId.toHandle();
            if (isIncomingReplace(componentHandle, report)) {
                componentsWithIncomingReplace.add(componentId);
            }
        }

        return componentsWithIncomingReplace;
    }

    /**
     * Same test as isOutgoingReplace but against the report's incoming replaced components; a null
     * report yields false.
     */
    private boolean isIncomingReplace(IComponentHandle component, IChangeHistorySyncReport report) {
        if (report != null) {
            for (Object item : report.getIncomingReplacedComponents()) {
                IComponentHandle replaced = (IComponentHandle) item;
                if (component.sameItemId(replaced)) {
                    return true;
                }
            }
        }
        return false;
    }
}
