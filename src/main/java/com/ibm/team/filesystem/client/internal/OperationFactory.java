/*
 * Hands out client file-system operation objects from one lazily created shared factory. Most
 * getters build an operation around the caller's dilemma handler, which the operation uses when it
 * needs a decision, and pass it through configure so the factory's current OperationOptions are
 * applied before the caller receives it. The options object is the one piece of state shared by
 * all getters: setOperationOptions swaps it, and every later configure call uses the new one.
 * Resuming has no operation class of its own here; it runs as a workspace update whose handler
 * forwards to the resume handler. Metadata repair and validation come from CopyFileAreaManager and
 * are then configured like the rest, while the sandbox examiner is handed out unconfigured.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IResolveLocalConflictsAsMergedOperation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.checkin.NewCheckInOperation;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.load.loadRules.SandboxExaminer;
import com.ibm.team.filesystem.client.internal.load.loadRules.SandboxExaminerDilemmaHandler;
import com.ibm.team.filesystem.client.internal.operations.AbortPortsOperation;
import com.ibm.team.filesystem.client.internal.operations.ApplyAcceptedOperation;
import com.ibm.team.filesystem.client.internal.operations.AutoResolveLocalOperation;
import com.ibm.team.filesystem.client.internal.operations.AutoResolveOperation;
import com.ibm.team.filesystem.client.internal.operations.ChangeExtendedPropertiesOperation;
import com.ibm.team.filesystem.client.internal.operations.ChangePropertiesOperation;
import com.ibm.team.filesystem.client.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.filesystem.client.internal.operations.CompleteCurrentPortOperation;
import com.ibm.team.filesystem.client.internal.operations.CreateBaselineOperation;
import com.ibm.team.filesystem.client.internal.operations.CreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.internal.operations.CreateSnapshotOperation;
import com.ibm.team.filesystem.client.internal.operations.DeleteInRepositoryOperation;
import com.ibm.team.filesystem.client.internal.operations.DeliverOperation;
import com.ibm.team.filesystem.client.internal.operations.DiscardOperation;
import com.ibm.team.filesystem.client.internal.operations.IUpdateSubcomponentOperation;
import com.ibm.team.filesystem.client.internal.operations.LoadOperation;
import com.ibm.team.filesystem.client.internal.operations.LockOperation;
import com.ibm.team.filesystem.client.internal.operations.MarkAsMergedOperation;
import com.ibm.team.filesystem.client.internal.operations.MoveVersionablesOperation;
import com.ibm.team.filesystem.client.internal.operations.ProcessPendingPortsOperation;
import com.ibm.team.filesystem.client.internal.operations.ResolveLocalConflictsAsMergedOperation;
import com.ibm.team.filesystem.client.internal.operations.SuspendOperation;
import com.ibm.team.filesystem.client.internal.operations.SynchronizeOperation;
import com.ibm.team.filesystem.client.internal.operations.TransferLockOperation;
import com.ibm.team.filesystem.client.internal.operations.UnlockOperation;
import com.ibm.team.filesystem.client.internal.operations.UpdateCurrentPortOperation;
import com.ibm.team.filesystem.client.internal.operations.UpdateSubcomponentOperation;
import com.ibm.team.filesystem.client.internal.operations.VerifySharesOperation;
import com.ibm.team.filesystem.client.internal.operations.WorkspaceRollbackOperation;
import com.ibm.team.filesystem.client.internal.operations.WorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.internal.share.ShareOperation;
import com.ibm.team.filesystem.client.internal.share.UnshareOperation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.AbortCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangeExtendedPropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CloseChangeSetsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CompleteCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateBaselineDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CreateSnapshotDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAbortCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.IAutoResolveConflictsOperation;
import com.ibm.team.filesystem.client.operations.IAutoResolveLocalConflictsOperation;
import com.ibm.team.filesystem.client.operations.IChangeExtendedPropertiesOperation;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.ICloseChangeSetsOperation;
import com.ibm.team.filesystem.client.operations.ICompleteCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICreateBaselineOperation;
import com.ibm.team.filesystem.client.operations.ICreateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.ICreateSnapshotOperation;
import com.ibm.team.filesystem.client.operations.IDeleteFoldersOperation;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.client.operations.IDiscardOperation;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataSynchronizeOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.IMoveFoldersOperation;
import com.ibm.team.filesystem.client.operations.IMoveVersionablesOperation;
import com.ibm.team.filesystem.client.operations.IProcessAcceptQueueOperation;
import com.ibm.team.filesystem.client.operations.IResumeOperation;
import com.ibm.team.filesystem.client.operations.ISandboxExaminerOperation;
import com.ibm.team.filesystem.client.operations.IShareOperation;
import com.ibm.team.filesystem.client.operations.ISuspendOperation;
import com.ibm.team.filesystem.client.operations.ITransferLockOperation;
import com.ibm.team.filesystem.client.operations.IUnlockOperation;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceRollbackOperation;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockDilemmaHandler;
import com.ibm.team.filesystem.client.operations.LockEntry;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveFoldersDilemmaHandler;
import com.ibm.team.filesystem.client.operations.MoveVersionablesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OperationOptions;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ProcessAcceptQueueDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ResumeDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ShareDilemmaHandler;
import com.ibm.team.filesystem.client.operations.SuspendDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UnshareDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OperationFactory implements IOperationFactory {

    /**
     * Holds the one shared factory; it is created by the first getInstance call and reused by
     * every call after that.
     */
    private static OperationFactory operationFactory;
    /**
     * Starts as a default OperationOptions, so operations created before any setOperationOptions
     * call still get options applied. setOperationOptions never stores null, so this field stays
     * non-null.
     */
    private OperationOptions options = new OperationOptions();

    /**
     * Returns the shared factory, creating it on first use, so every caller works against the same
     * options object.
     */
    public static IOperationFactory getInstance() {
        if (operationFactory == null) {
            operationFactory = new OperationFactory();
        }
        return operationFactory;
    }

    /**
     * Private so that getInstance is the only way to obtain a factory, which keeps the options
     * shared.
     */
    private OperationFactory() {
    }

    /**
     * A null argument resets the factory to fresh default options instead of storing null.
     * Operations already handed out are not reconfigured; only getters called after this point see
     * the new options.
     */
    public void setOperationOptions(OperationOptions newOptions) {
        if (newOptions == null) {
            options = new OperationOptions();
        } else {
            options = newOptions;
        }
    }

    @Override
    public OperationOptions getOperationOptions() {
        // Returns the live options object, not a copy, so changes made through it affect every
        // operation configured afterwards.
        return options;
    }

    /**
     * Applies the current options to a freshly built operation and returns the same object. The
     * type parameter lets each getter return the concrete operation unchanged in one expression,
     * for example configure(new LoadOperation(h)) still has type LoadOperation.
     */
    private <T extends IFileSystemOperation> T configure(T object) {
        if (options != null) {
            options.configureOperation(object);
        }
        return object;
    }

    @Override
    public IVerifyInSyncOperation getVerifyInSyncOperation(OutOfSyncDilemmaHandler dilemmaHandler) {
        // Verifying shares in sync is done by VerifySharesOperation, which reports out-of-sync
        // cases through the given handler.
        return configure(new VerifySharesOperation(dilemmaHandler));
    }

    @Override
    public ILoadOperation getLoadOperation(LoadDilemmaHandler dilemmaHandler) {
        // Each call builds a new LoadOperation, so callers never share operation state between
        // loads.
        return configure(new LoadOperation(dilemmaHandler));
    }

    @Override
    public IShareOperation getShareOperation(ShareDilemmaHandler dilemmaHandler) {
        return configure(new ShareOperation(dilemmaHandler));
    }

    @Override
    public IUnshareOperation getUnshareOperation(UnshareDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
        // Unshare needs a repository resolver besides the handler; both are passed straight to the
        // constructor.
        return configure(new UnshareOperation(dilemmaHandler, resolver));
    }

    @Override
    public ICheckinOperation getCheckinOperation(CommitDilemmaHandler problemHandler, IRepositoryResolver resolver) {
        // Check-in is served by NewCheckInOperation, built from the commit handler and the
        // repository resolver.
        return configure(new NewCheckInOperation(problemHandler, resolver));
    }

    @Override
    public IDeliverOperation getDeliverOperation(DeliverDilemmaHandler dilemmaHandler) {
        return configure(new DeliverOperation(dilemmaHandler));
    }

   @Override
    public IChangePropertiesOperation getChangePropertiesOperation(ChangePropertiesDilemmaHandler dilemmaHandler) {
        // Each property-change getter builds its own operation class around its matching handler
        // type.
        return configure(new ChangePropertiesOperation(dilemmaHandler));
    }

    @Override
    public IChangeExtendedPropertiesOperation getChangeExtendedPropertiesOperation(ChangeExtendedPropertiesDilemmaHandler dilemmaHandler) {
        return configure(new ChangeExtendedPropertiesOperation(dilemmaHandler));
    }

    @Override
    public ICreateBaselineOperation getCreateBaselineOperation(CreateBaselineDilemmaHandler dilemmaHandler) {
        // Baseline and snapshot creation each get a separate operation with its own handler type.
        return configure(new CreateBaselineOperation(dilemmaHandler));
    }

    @Override
    public ICreateSnapshotOperation getCreateSnapshotOperation(CreateSnapshotDilemmaHandler dilemmaHandler) {
        return configure(new CreateSnapshotOperation(dilemmaHandler));
    }

    @Override
    public IWorkspaceUpdateOperation getWorkspaceUpdateOperation(WorkspaceUpdateDilemmaHandler dilemmaHandler) {
        // Builds the same WorkspaceUpdateOperation class that getResumeOperation uses, but with
        // the caller's handler used directly rather than an adapter.
        return configure(new WorkspaceUpdateOperation(dilemmaHandler));
    }

    @Override
    public IWorkspaceRollbackOperation getWorkspaceRollbackOperation(WorkspaceUpdateDilemmaHandler dilemmaHandler) {
        // Rollback takes a WorkspaceUpdateDilemmaHandler, the same handler type as a workspace
        // update, but builds WorkspaceRollbackOperation.
        return configure(new WorkspaceRollbackOperation(dilemmaHandler));
    }

    @Override
    public IAutoResolveConflictsOperation getAutoResolveConflictsOperation(AutoResolveConflictsDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
        // Conflict auto-resolution needs the resolver as well; the local-only variant below takes
        // just a backup handler.
        return configure(new AutoResolveOperation(dilemmaHandler, resolver));
    }

    @Override
    public IAutoResolveLocalConflictsOperation getAutoResolveLocalConflictsOperation(BackupDilemmaHandler dilemmaHandler) {
        return configure(new AutoResolveLocalOperation(dilemmaHandler));
    }

    @Override
    public IApplyAcceptedOperation getApplyAcceptedOperation(ApplyAcceptedDilemmaHandler dilemmaHandler) {
        // Applying accepted changes and marking as merged each take their own handler and build
        // their own operation.
        return configure(new ApplyAcceptedOperation(dilemmaHandler));
    }

    @Override
    public IMarkAsMergedOperation getMarkAsMergedOperation(MarkAsMergedDilemmaHandler dilemmaHandler) {
        return configure(new MarkAsMergedOperation(dilemmaHandler));
    }

    @Override
    public IResolveLocalConflictsAsMergedOperation getResolveLocalConflictsAsMergedOperation() {
        // This is the only getter here whose operation is built with no handler or resolver at
        // all.
        return configure(new ResolveLocalConflictsAsMergedOperation());
    }

    @Override
    public IMoveFoldersOperation getMoveFoldersOperation(MoveFoldersDilemmaHandler dilemmaHandler) {
        // Moving folders is served by the move-versionables operation. This compiles only because
        // a MoveFoldersDilemmaHandler can be passed as a MoveVersionablesDilemmaHandler and a
        // MoveVersionablesOperation satisfies IMoveFoldersOperation. Options are applied once,
        // inside the delegated call.
        return getMoveVersionablesOperation(dilemmaHandler);
    }

    @Override
    public IMoveVersionablesOperation getMoveVersionablesOperation(MoveVersionablesDilemmaHandler dilemmaHandler) {
        return configure(new MoveVersionablesOperation(dilemmaHandler));
    }
    
    @Override
    public IDeleteFoldersOperation getDeleteFoldersOperation(CommitDilemmaHandler dilemmaHandler) {
        // Deleting folders takes a CommitDilemmaHandler, the same handler type the check-in
        // operation uses, and builds DeleteInRepositoryOperation.
        return configure(new DeleteInRepositoryOperation(dilemmaHandler));
    }

    @Override
    public ILockOperation getLockOperation(LockDilemmaHandler dilemmaHandler) {
        // Lock, transfer-lock and unlock all take a LockDilemmaHandler but each build a different
        // operation class.
        return configure(new LockOperation(dilemmaHandler));
    }

    @Override
    public ITransferLockOperation getTransferLockOperation(LockDilemmaHandler dilemmaHandler) {
        return configure(new TransferLockOperation(dilemmaHandler));
    }
    
    @Override
    public IUnlockOperation getUnlockOperation(LockDilemmaHandler dilemmaHandler) {
        return configure( new UnlockOperation(dilemmaHandler));
    }

    @Override
    public ISuspendOperation getSuspendOperation(SuspendDilemmaHandler dilemmaHandler) {
        // Suspend has its own operation class, while resume below is built from
        // WorkspaceUpdateOperation.
        return configure(new SuspendOperation(dilemmaHandler));
    }

    /**
     * A null handler is replaced by ResumeDilemmaHandler.getDefault_2(), so the adapter below can
     * call dh without null checks. dh is final so the anonymous handler can capture it.
     */
    @Override
    public IResumeOperation getResumeOperation(final ResumeDilemmaHandler dilemmaHandler) {
        final ResumeDilemmaHandler dh;
        if (dilemmaHandler == null) {
            dh = ResumeDilemmaHandler.getDefault_2();
        } else {
            dh = dilemmaHandler;
        }
        // Resuming runs as a workspace update. The anonymous WorkspaceUpdateDilemmaHandler
        // forwards most callbacks to dh, but answers the lock and disconnected-component callbacks
        // itself without consulting dh.
        return configure(new WorkspaceUpdateOperation(new WorkspaceUpdateDilemmaHandler() {

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                // The nested handlers for backup, commit, out-of-sync and current-port updates are
                // taken from dh on each call, not cached.
                return dh.getBackupDilemmaHandler();
            }

            @Override
            public CommitDilemmaHandler getCommitDilemmaHandler() {
                return dh.getCommitDilemmaHandler();
            }

            @Override
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return dh.getOutOfSyncDilemmaHandler();
            }

            @Override
            public UpdateCurrentPatchDilemmaHandler getUpdateCurrentPortDilemmaHandler() {
                return dh.getUpdateCurrentPortDilemmaHandler();
            }

            @Override
            public LockDilemmaHandler getLockDilemmaHandler() {
                // A new lock handler is built on each call. It answers 0 for incoming changes to
                // locked files whatever map it receives, so the resume handler is never asked
                // about locked files.
                return new LockDilemmaHandler() {

                    @Override
                    public int incomingChangesToLockedFiles(Map<ITeamRepository, ? extends Collection<LockEntry>> locks) {
                        return 0;
                    }

                };
            }

            @Override
            public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
                // Decisions about unchecked-in changes, deleted content, inaccessible shareables
                // and sibling shares go to dh, and its int answers are returned unchanged.
                return dh.uncheckedInChanges(changes);
            }

            @Override
            public int deletedContent(Collection<IShareable> contentDeleted) {
                return dh.deletedContent(contentDeleted);
            }

            @Override
            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return dh.inaccessibleForUpdate(shareables);
            }

            @Override
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return dh.siblingSharesToAdd(shareables);
            }

            @Override
            public boolean isPreserveLocalChanges() {
                // Whether local changes are preserved during the resume is decided by dh.
                return dh.isPreserveLocalChanges();
            }

            @Override
            public int disconnectedComponents(Collection<ConfigurationFacade> configurations) {
                // Disconnected components are answered with 0 directly, so dh is never asked about
                // them during a resume.
                return 0;
            }

            @Override
            public int gap(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSetsWithGap, boolean handlingSuspended) {
                // The handlingSuspended flag is dropped, because the resume handler's gap callback
                // takes only the workspace and the change sets with a gap.
                return dh.gap(workspace, changeSetsWithGap);
            }

            @Override
            public int portInProgress(IWorkspaceConnection workspace, List<IChangeSetHandle> changeSets) {
                // Ports already in progress and overlapping active change sets are forwarded to dh
                // with the same arguments.
                return dh.portInProgress(workspace, changeSets);
            }

            @Override
            public int activeChangeSetsOverlap(IWorkspaceConnection workspace, Collection<? extends IChangeSetHandle> activeChangeSets) {
                return dh.activeChangeSetsOverlap(workspace, activeChangeSets);
            }

            @Override
            public void locksWereHeld(Map<IStreamLockReport, IWorkspaceConnection> locks) {
                // Locks that were held and the choice of locks to acquire are both passed to dh.
                // The map dh returns from locksToAcquire is returned as is.
                dh.locksWereHeld(locks);
            }

            @Override
            public Map<IStreamLockReport, IWorkspaceConnection> locksToAcquire(Map<IStreamLockReport, IWorkspaceConnection> locks) {
                return dh.locksToAcquire(locks);
            }

            @Override
            public boolean isAutoResolveEnabled() {
                // Auto-resolution is enabled only if dh says so, and its conflict handler is
                // fetched from dh on each call.
                return dh.isAutoResolveEnabled();
            }

            @Override
            public AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler() {
                return dh.getAutoResolveConflictsDilemmaHandler();
            }

            @Override
            public void setConflictsAutoResolved(int numberOfConflictsResolved) {
                // The operation reports how many conflicts it auto-resolved back to dh, so whoever
                // supplied the resume handler can read the count.
                dh.setConflictsAutoResolved(numberOfConflictsResolved);
            }
        }));
    }

    @Override
    public IDiscardOperation getDiscardOperation(DiscardDilemmaHandler dilemmaHandler) {
        // Discard builds a DiscardOperation around the caller's handler.
        return configure(new DiscardOperation(dilemmaHandler));
    }

    @Override
    public IMetadataRepairOperation getMetadataRepairOperation(ILocation root, MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
        // Metadata repair is built by CopyFileAreaManager.instance for the given root, then
        // configured like the operations constructed here.
        return configure(CopyFileAreaManager.instance.getMetadataRepairOperation(root, dilemmaHandler, resolver));
    }

    @Override
    public IMetadataSynchronizeOperation getMetadataSynchronizeOperation(IRepositoryResolver resolver) {
        // Metadata synchronization takes only a resolver and no dilemma handler.
        return configure(new SynchronizeOperation(resolver));
    }

    @Override
    public IMetadataValidateOperation getMetadataValidateOperation(ILocation root) {
        // Validation for the given root also comes from CopyFileAreaManager.instance and has no
        // handler.
        return configure(CopyFileAreaManager.instance.getMetadataValidateOperation(root));
    }

    @Override
    public ISandboxExaminerOperation getSandboxExaminerOperation(SandboxExaminerDilemmaHandler dilemmaHandler) {
        // The sandbox examiner is returned without passing through configure, so the factory's
        // options are not applied to it.
        return new SandboxExaminer(dilemmaHandler);
    }

    @Override
    public IAbortCurrentPatchOperation getAbortCurrentPatchOperation(AbortCurrentPatchDilemmaHandler dilemmaHandler) {
        // The patch getters build port-named classes: aborting the current patch creates
        // AbortPortsOperation.
        return configure(new AbortPortsOperation(dilemmaHandler));
    }

    @Override
    public IUpdateCurrentPatchOperation getUpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler dilemmaHandler) {
        // Updating and completing the current patch build UpdateCurrentPortOperation and
        // CompleteCurrentPortOperation around their handlers.
        return configure(new UpdateCurrentPortOperation(dilemmaHandler));
    }

    @Override
    public ICompleteCurrentPatchOperation getCompleteCurrentPatchOperation(CompleteCurrentPatchDilemmaHandler dilemmaHandler) {
        return configure(new CompleteCurrentPortOperation(dilemmaHandler));
    }

    @Override
    public IProcessAcceptQueueOperation getProcessAcceptQueueOperation(ProcessAcceptQueueDilemmaHandler dilemmaHandler) {
        // Processing the accept queue is done by ProcessPendingPortsOperation.
        return configure(new ProcessPendingPortsOperation(dilemmaHandler));
    }

    @Override
    public ICloseChangeSetsOperation getCloseChangeSetsOperation(CloseChangeSetsDilemmaHandler dilemmaHandler) {
        // Closing change sets and creating a current patch each take their own handler type.
        return configure(new CloseChangeSetsOperation(dilemmaHandler));
    }

    @Override
    public ICreateCurrentPatchOperation getCreateCurrentPatchOperation(CreateCurrentPatchDilemmaHandler dilemmaHandler) {
        return configure(new CreateCurrentPatchOperation(dilemmaHandler));
    }

    @Override
    public IUpdateSubcomponentOperation getUpdateSubcomponentOperation(UpdateDilemmaHandler dilemmaHandler) {
        // The subcomponent update is returned through an interface in the internal operations
        // package, unlike the other getters, which return client API interfaces.
        return configure(new UpdateSubcomponentOperation(dilemmaHandler));
    }


}
