package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.internal.load.loadRules.SandboxExaminerDilemmaHandler;
import com.ibm.team.filesystem.client.internal.operations.IUpdateSubcomponentOperation;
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

/**
 * Factory capable of creating operation objects required by sandboxes.
 * <p>
 * The operations are reusable but not reentrant. The same operation can be used sequentially using the same
 * of different notification. Concurrent execution of two is undefined but apt to disaster.
 * </p>
 */
public interface IOperationFactory {

	/**
	 * Shared default factory, set once from OperationFactory.getInstance() when this interface is
	 * first initialized. The operations it hands out may be reused one after another, but never
	 * run the same operation object on two threads at once.
	 */
	public static final IOperationFactory instance = OperationFactory.getInstance();

	/**
	 * Gets the default set of operation options to start from.
	 * 
	 * @return a new instance of {@link OperationOptions} with default values applied
	 */
	OperationOptions getOperationOptions();

	/**
	 * {@link Load} operation
	 */
	ILoadOperation getLoadOperation(LoadDilemmaHandler dilemmaHandler);

	/**
	 * {@link VerifyInSync} Operation
	 * @param handler An operation fails if shares are not all in sync with the
	 *            repository. This allows user interaction to resolve in sync
	 *            issues.
	 */
	IVerifyInSyncOperation getVerifyInSyncOperation(OutOfSyncDilemmaHandler handler);

	/**
	 * {@link Share} operation
	 */
	IShareOperation getShareOperation(ShareDilemmaHandler dilemmaHandler);

	/**
	 * {@link Unshare} operation
	 */
	IUnshareOperation getUnshareOperation(UnshareDilemmaHandler dilemmaHandler, IRepositoryResolver resolver);

	/**
	 * {@link Checkin} operation
	 */
	ICheckinOperation getCheckinOperation(CommitDilemmaHandler dilemmaHandler, IRepositoryResolver resolver);
	
	/**
	 * {@link Deliver} operation
	 */
	IDeliverOperation getDeliverOperation(DeliverDilemmaHandler dilemmaHandler);
		
	/**
	 * {@link Suspend} operation
	 */
	ISuspendOperation getSuspendOperation(SuspendDilemmaHandler dilemmaHandler);

	/**
	 * {@link Discard} operation
	 */
	IDiscardOperation getDiscardOperation(DiscardDilemmaHandler dilemmaHandler);
	
	/**
	 * {@link Resume} operation
	 */
	IResumeOperation getResumeOperation(ResumeDilemmaHandler dilemmaHandler);

	/**
	 * {@link ChangeProperties} operation
	 */
	IChangePropertiesOperation getChangePropertiesOperation(ChangePropertiesDilemmaHandler dilemmaHandler);
	
	/**
	 * {@link ChangeExtendedProperties} operation
	 */
	IChangeExtendedPropertiesOperation getChangeExtendedPropertiesOperation(ChangeExtendedPropertiesDilemmaHandler dilemmaHandler);

	/**
	 * Create baseline operation. Like the other getters, it takes the dilemma handler that will be
	 * consulted while the operation runs.
	 */
	ICreateBaselineOperation getCreateBaselineOperation(CreateBaselineDilemmaHandler dilemmaHandler);
	
	/**
	 * {@link WorkspaceUpdate} operation
	 */
	IWorkspaceUpdateOperation getWorkspaceUpdateOperation(final WorkspaceUpdateDilemmaHandler dilemmaHandler);

	/**
	 * {@link WorkspaceRollback} operation
	 */
	IWorkspaceRollbackOperation getWorkspaceRollbackOperation(final WorkspaceUpdateDilemmaHandler dilemmaHandler);

	/**
	 * {@link AutoResolveConflicts} operation
	 */
	IAutoResolveConflictsOperation getAutoResolveConflictsOperation(AutoResolveConflictsDilemmaHandler dilemmaHandler, IRepositoryResolver resolver);	
	
	/**
	 * {@link AutoResolveLocalConflicts} operation
	 */
	IAutoResolveLocalConflictsOperation getAutoResolveLocalConflictsOperation(BackupDilemmaHandler handler);
	
	/**
	 * {@link MarkAsMerged} operation.
	 */
	IMarkAsMergedOperation getMarkAsMergedOperation(MarkAsMergedDilemmaHandler dilemmaHandler);
	
	/**
	 * {@link ResolveLocalConflictsAsMergedOperation} operation.
	 */
	IResolveLocalConflictsAsMergedOperation getResolveLocalConflictsAsMergedOperation();
	
	/**
	 * {@link ApplyAccepted} operation
	 */
	IApplyAcceptedOperation getApplyAcceptedOperation(ApplyAcceptedDilemmaHandler dilemmaHandler);	
	
	/**
	 * {@link MoveFolders} operation
	 */
	IMoveFoldersOperation getMoveFoldersOperation(MoveFoldersDilemmaHandler dilemmaHandler);

	/**
	 * {@link IMoveVersionables} operation
	 */
	IMoveVersionablesOperation getMoveVersionablesOperation(MoveVersionablesDilemmaHandler dilemmaHandler);
	
	/**
	 * {@link DeleteFolders} operation
	 */
	IDeleteFoldersOperation getDeleteFoldersOperation(CommitDilemmaHandler handler);
	
	/**
	 * {@link Lock} operation
	 */
	ILockOperation getLockOperation(LockDilemmaHandler handler);
	
	/**
	 * {@link Unlock} operation
	 */
	IUnlockOperation getUnlockOperation(LockDilemmaHandler handler);

	/**
	 * {@link TransferLock} operation
	 */
	ITransferLockOperation getTransferLockOperation(LockDilemmaHandler handler);
	
	/**
	 * Performs a metadata repair on the given location.
	 * @param rootLocation
	 * @param handler
	 * @param resolver
	 */
	IMetadataRepairOperation getMetadataRepairOperation(ILocation rootLocation, MetadataRepairDilemmaHandler handler, IRepositoryResolver resolver); 
	
	/**
	 * @return operation that synchronizes {@link IShareable} data with server as a proof that the shared location is actually in sync
	 */
	IMetadataSynchronizeOperation getMetadataSynchronizeOperation(IRepositoryResolver resolver);
	
	/**
	 * Performs a metadata validation on the given location.
	 * 
	 * @param rootLocation
	 */
	IMetadataValidateOperation getMetadataValidateOperation(ILocation rootLocation);

	/**
	 * Performs the specified operation as a subcomponent update.  The update will handle non-shared components.
	 * 
	 * @param handler
	 * @return operation
	 */
	IUpdateSubcomponentOperation getUpdateSubcomponentOperation(UpdateDilemmaHandler handler);
	
	/**
	 * @param dilemmaHandler 
	 */
	ISandboxExaminerOperation getSandboxExaminerOperation(SandboxExaminerDilemmaHandler dilemmaHandler);
	
	/**
	 * Gets an operation which will abort the current patch or the current suspend operation.
     * 
	 * @param handler
	 */
	IAbortCurrentPatchOperation getAbortCurrentPatchOperation(AbortCurrentPatchDilemmaHandler handler);
	
	/**
	 * Gets an operation which will update either the current suspend
	 * operation or the current patch operation, depending on which is currently active in this
	 * workspace.  The allowed outputs to the dilemma handler differ depending
	 * on the type of current state present in this workspace.
	 * 
	 * @param handler
	 */
    IUpdateCurrentPatchOperation getUpdateCurrentPortOperation(UpdateCurrentPatchDilemmaHandler handler);

	/**
	 * Gets an operation which will complete the current patch in the workspace.
     * 
	 * @param handler
	 */
    ICompleteCurrentPatchOperation getCompleteCurrentPatchOperation(CompleteCurrentPatchDilemmaHandler handler);
	
	/**
	 * Gets an operation which will process the accept queue to accept any change sets which have been
	 * completed outside of the sandbox.
	 * 
	 * @param handler
	 */
	IProcessAcceptQueueOperation getProcessAcceptQueueOperation(ProcessAcceptQueueDilemmaHandler handler);
	
	/**
	 * Gets an operation which can close change sets created in the workspace.
	 * 
	 * @param handler
	 */
	public ICloseChangeSetsOperation getCloseChangeSetsOperation(final CloseChangeSetsDilemmaHandler handler);
	
	/**
	 * Gets an operation which can create a patch of the workspace.
	 * 
	 * @param handler
	 */
	public ICreateCurrentPatchOperation getCreateCurrentPatchOperation(final CreateCurrentPatchDilemmaHandler handler);
	
	/**
	 * Gets an operation which can create a snapshot of the workspace.
	 * 
	 * @param handler
	 */
	public ICreateSnapshotOperation getCreateSnapshotOperation(CreateSnapshotDilemmaHandler handler);
}
