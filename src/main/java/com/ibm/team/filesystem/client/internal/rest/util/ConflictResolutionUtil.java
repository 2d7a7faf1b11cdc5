/*
 * Handles the REST layer's conflict-resolution requests: auto-merge, resolve as merged, resolve
 * with proposed and its dry-run evaluation, and resolving local sandbox conflicts. autoResolve,
 * resolveAsMerged, resolveWithProposed and autoResolveLocalConflictsAsMerged each create a result
 * DTO and wire dilemma handlers whose callbacks append what they meet to that DTO's lists and
 * answer with an instruction code. They then prepare an operation, run it, and flag the result as
 * cancelled on OperationCanceledException. Requested changes are found by fetching the workspace's
 * logical conflict report through the sync view proxy and indexing it by component and versionable
 * item id. They are then filtered by kind and conflict type, whose wire strings the getKind and
 * getConflictType pairs convert to and from integer codes.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IResolveLocalConflictsAsMergedOperation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.LocalConflictDescriptor;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.StringWrapper;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.operations.ApplyAcceptedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAutoResolveConflictsOperation;
import com.ibm.team.filesystem.client.operations.IAutoResolveLocalConflictsOperation;
import com.ibm.team.filesystem.client.operations.IFailedAutoResolveRequest;
import com.ibm.team.filesystem.client.operations.ILineDelimiterUploadFailure;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAutoMerge;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBackupDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsConflictedItemToResolve;
import com.ibm.team.filesystem.client.rest.parameters.ParmsConflictsToResolve;
import com.ibm.team.filesystem.client.rest.parameters.ParmsConflictsToResolveWithProposed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsExternalTool;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInvalidMimeTypeDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLineDelimiterDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLocalConflictToResolve;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMissingStorageMergerDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOutOfSyncInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingChangesDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveAsMerged;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveLocalConflicts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveWithProposed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxUpdateDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsStorageMergerInstructions;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.AutoResolveLocalConflictsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ConflictedChangeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.FailedMergeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.FilesystemRestClientDTOconflictFactory;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAsMergedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAutoMergeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.FilesystemRestClientDTOdilemmaFactory;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Utility methods related to conflict resolution
 */
public class ConflictResolutionUtil {

    /**
     * Wire values of a dilemma instruction. getInstruction turns "continue" into 0, "cancel" into
     * 1, and any other value, null included, into 2, which the code treats as fail.
     */
    private static final String CANCEL_DILEMMA = "cancel"; //$NON-NLS-1$
    private static final String CONTINUE_DILEMMA = "continue"; //$NON-NLS-1$
    
    /**
     * Wire values for a logical change's kind. getKind(String) maps conflict to 1, autoresolve to
     * 2 and incidental to 3, and getKind(ILogicalChange) maps the codes back.
     */
    private static final String KIND_CONFLICT = "conflict"; //$NON-NLS-1$
    private static final String KIND_AUTO_RESOLVE = "autoresolve"; //$NON-NLS-1$
    private static final String KIND_INCIDENTAL = "incidental"; //$NON-NLS-1$
    
    /**
     * Wire values for a conflict's type. getConflictType(String) maps them, in declaration order,
     * to the codes 1 (add_add) through 11 (unknown), and getConflictType(ILogicalChange) and
     * translateConflictedChange map the codes back.
     */
    private static final String CONFLICT_TYPE_ADD_ADD = "add_add"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_ADD_DELETE = "add_delete"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_DELETE_ADD = "delete_add"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_DELETE_MOVE = "delete_move"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_DELETE_MODIFY = "delete_modify"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_MOVE_MOVE = "move_move"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_MOVE_ADD = "move_add"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_MOVE_DELETE = "move_delete"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_MODIFY_MODIFY = "modify_modify"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_MODIFY_DELETE = "modify_delete"; //$NON-NLS-1$
    private static final String CONFLICT_TYPE_UNKNOWN = "unknown"; //$NON-NLS-1$

    
    /**
     * Runs an auto-merge of the requested conflicts and reports what happened. Progress is split
     * into 10 ticks for building handlers, 10 for preparing the operation and 80 for running it.
     * Every dilemma handler writes into lists owned by this one result DTO, so after the run the
     * caller finds out-of-sync shares, commit dilemmas, missing mergers and the rest on it.
     */
    public static ResolveAutoMergeResultDTO autoResolve(ParmsAutoMerge parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        // With nothing selected, the method returns an empty result before it looks up the
        // repository or the workspace, so an empty request does no repository work.
        if (parms.conflictsToResolve.length ==0 && parms.itemsToResolve.length == 0){
            return FilesystemRestClientDTOconflictFactory.eINSTANCE.createResolveAutoMergeResultDTO();
        }

        ResolveAutoMergeResultDTO result = FilesystemRestClientDTOconflictFactory.eINSTANCE.createResolveAutoMergeResultDTO();
        
        AutoResolveConflictsDilemmaHandler dilemmaHandler = getAutoResolveConflictsDilemmaHandler(result, parms, monitor.newChild(10));
        // The handler is built first because the operation is created bound to it.
        IAutoResolveConflictsOperation op = prepareAutoResolveOperation(parms, syncViewProxy, dilemmaHandler, monitor.newChild(10));
        
        try {
            op.run(monitor.newChild(80));
        } catch (OperationCanceledException ex) {
            result.setCancelled(true);
        }
        
        // The count is read after the catch, so a cancelled run still reports how many conflicts
        // were resolved before the cancel.
        result.setNumberConflictsResolved(op.numberOfConflictsResolved());
        return result;
    }
    
    /**
     * Builds the composite handler for auto-resolve. Its mark-as-merged and apply-accepted parts
     * are created with the same result lists, so a dilemma raised by either part lands on the
     * single result DTO. The unmerged-changes dilemma is fixed to continue with a null list:
     * getInstruction("continue") yields 0, and nothing is recorded. Progress is split 30/30/40
     * across the three builders.
     */
    private static AutoResolveConflictsDilemmaHandler getAutoResolveConflictsDilemmaHandler (final ResolveAutoMergeResultDTO result , final ParmsAutoMerge parms, IProgressMonitor monitor) throws TeamRepositoryException{
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        final ITeamRepository repository = CommonUtil.getTeamRepository(parms.workspace.repositoryUrl);

        final MarkAsMergedDilemmaHandler markAsMergeddilemmaHandler = getMarkAsMergedDilemmaHandler(
            repository,
            parms.outOfSyncInstructions, result.getOutOfSyncShares(), 
            parms.pendingChangesDilemmaHandler, result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(), 
            parms.missingRequiredChangesDilemmaHandler, result.getMissingRequiredChanges(), 
            CONTINUE_DILEMMA, null, 
            parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), 
            parms.updateDilemmaHandler, result.getUpdateDilemma(), 
            progress.newChild(30));
        
        final ApplyAcceptedDilemmaHandler applyAcceptedDilemmaHandler = getApplyAcceptedDilemmaHandler(
            parms.outOfSyncInstructions, result.getOutOfSyncShares(),
            parms.missingRequiredChangesDilemmaHandler, result.getMissingRequiredChanges(),
            parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
            parms.updateDilemmaHandler, result.getUpdateDilemma(),
            progress.newChild(30));
        
        // Only its backup handler is used. It becomes the composite's backup handler, and the
        // change-properties handler built on demand reuses it.
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma());
        // This is a separate out-of-sync handler for the composite itself. The two part handlers
        // each build their own, and all of them are given result.getOutOfSyncShares().
        final OutOfSyncDilemmaHandler oosDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(
            parms.outOfSyncInstructions, result.getOutOfSyncShares(),
            parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(),
            progress.newChild(40));
        
        final ParmsMissingStorageMergerDilemmaHandler missingStorageMergerDilemmaHandler = parms.missingStorageMergerDilemmaHandler;
        // This is the result's live list; the composite's missingStorageMerger callback appends a
        // FailedMergeDTO to it for each failed request.
        final List missingStorageMergers = result.getMissingStorageMergers();
        
        AutoResolveConflictsDilemmaHandler dilemmaHandler = getAutoResolveConflictDilemmaHandler(markAsMergeddilemmaHandler, applyAcceptedDilemmaHandler, sandboxUpdateDilemmaUtil.getBackupDilemmaHandler(), oosDilemmaHandler, missingStorageMergerDilemmaHandler, parms.pendingChangesDilemmaHandler, result.getCommitDilemma(), missingStorageMergers);
        
        return dilemmaHandler;
    }
    
    /**
     * Wraps prebuilt handlers into one AutoResolveConflictsDilemmaHandler and adds the
     * missing-storage-merger policy. The policy's general instruction, its general content type
     * and its per-file content types are read once here and captured by the anonymous class. All
     * other callbacks simply hand back the handlers passed in.
     */
    public static AutoResolveConflictsDilemmaHandler getAutoResolveConflictDilemmaHandler(final MarkAsMergedDilemmaHandler markAsMergeddilemmaHandler, final ApplyAcceptedDilemmaHandler applyAcceptedDilemmaHandler, final BackupDilemmaHandler backupDilemmaUtil, final OutOfSyncDilemmaHandler oosDilemmaHandler, final ParmsMissingStorageMergerDilemmaHandler missingStorageMergerDilemmaHandler, final ParmsPendingChangesDilemmaHandler pendingChangesDilemmaHandler, final CommitDilemmaDTO commitDilemmaDTO, final List missingStorageMergers) {
        
        // Per-file content types keyed by conflict path. The same entries go into both maps, under
        // keys built with the sensitivity flag true and false. The lookup picks the map that
        // matches the sandbox's case sensitivity.
        final HashMap<StringWrapper, String> sensitiveStorageMergerInstructions = new HashMap<StringWrapper, String>();
        final HashMap<StringWrapper, String> insensitiveStorageMergerInstructions = new HashMap<StringWrapper, String>();
        final int generalStoragMergerInstruction;
        final String generalContentType;
        // Without a merger policy, the general instruction is 2 and the general content type is
        // empty, so every missing merger falls back to that instruction and no retry is attempted.
        if (missingStorageMergerDilemmaHandler == null) {
            // fail
            generalStoragMergerInstruction = 2;
            generalContentType = ""; //$NON-NLS-1$
        } else {
            generalStoragMergerInstruction = getInstruction(missingStorageMergerDilemmaHandler.generalStorageMergerInstruction);
            // A null general content type is normalised to empty, which handleMissingStorageMerger
            // treats as "no fallback type".
            if (missingStorageMergerDilemmaHandler.generalContentType != null) {
                generalContentType = missingStorageMergerDilemmaHandler.generalContentType;
            } else {
                generalContentType = ""; //$NON-NLS-1$
            }
            
            initializeStorageMergerInstructions(missingStorageMergerDilemmaHandler.storageMergerInstructions, sensitiveStorageMergerInstructions, insensitiveStorageMergerInstructions);
        }
        
        AutoResolveConflictsDilemmaHandler dilemmaHandler = new AutoResolveConflictsDilemmaHandler () {
        
            public ApplyAcceptedDilemmaHandler getApplyAcceptedDilemmaHandler() {
                return applyAcceptedDilemmaHandler;
            }
        
            // Built anew on each call. Line-delimiter failures are recorded into the commit
            // dilemma's list, using the commit handler's line-delimiter settings when the request
            // carries them. Invalid MIME types are always continued past, and backups go through
            // the shared backup handler.
            public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler() {
                ParmsLineDelimiterDilemmaHandler lineDelimiterDilemmaHandler = null;
                if (pendingChangesDilemmaHandler != null && pendingChangesDilemmaHandler.commitDilemmaHandler != null) {
                    lineDelimiterDilemmaHandler = pendingChangesDilemmaHandler.commitDilemmaHandler.lineDelimiterDilemmaHandler;
                }
                ParmsInvalidMimeTypeDilemmaHandler parmsInvalidMimeTypeDilemmaHandler = new ParmsInvalidMimeTypeDilemmaHandler();
                parmsInvalidMimeTypeDilemmaHandler.generalInstruction = CONTINUE_DILEMMA;
                return ResourceUtil.getChangePropertiesDilemmaHandler(lineDelimiterDilemmaHandler, commitDilemmaDTO.getLineDelimiterFailures(), null, null, parmsInvalidMimeTypeDilemmaHandler, null, backupDilemmaUtil);
            }
        
            public MarkAsMergedDilemmaHandler getMarkAsMergedDilemmaHandler() {
                return markAsMergeddilemmaHandler;
            }
        
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return oosDilemmaHandler;
            }
        
            // Records every failed request as a FailedMergeDTO and tries to give each one a
            // content type to retry the merge with. Returns 0 when every request got a content
            // type; otherwise it returns the general instruction for the whole batch. Example: one
            // request has a per-file entry, and another has none while the general content type is
            // empty. The second sets the flag, so with a general instruction of "cancel" the
            // method returns 1.
            public int missingStorageMerger(Collection<IFailedAutoResolveRequest> unknownTypes, Collection<IFailedAutoResolveRequest> itemsWithNoHandlers, IProgressMonitor monitor) throws FileSystemException {
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                
                boolean useGeneralInstruction = false;
                
                // Auto merge but unknown types
                SubMonitor iterProgress = progress.newChild(unknownTypes.size());
                for (IFailedAutoResolveRequest request : unknownTypes) {
                    missingStorageMergers.add(translateFailure(request, true, false, iterProgress.newChild(1)));
                    // The compound OR keeps the flag set once any request lacks a content type;
                    // later successes cannot clear it.
                    useGeneralInstruction |= handleMissingStorageMerger(request, generalContentType, sensitiveStorageMergerInstructions, insensitiveStorageMergerInstructions);
                }
                
                // Type with no merge
                iterProgress = progress.newChild(itemsWithNoHandlers.size());
                for (IFailedAutoResolveRequest request : itemsWithNoHandlers) {
                    missingStorageMergers.add(translateFailure(request, false, true, iterProgress.newChild(1)));
                    useGeneralInstruction |= handleMissingStorageMerger(request, generalContentType, sensitiveStorageMergerInstructions, insensitiveStorageMergerInstructions);
                }
                
                if (useGeneralInstruction) {
                    return generalStoragMergerInstruction;
                }
                
                return 0;  // continue, the merge is retried with the chosen content type
            }
        
            // Looks up a content type for the request's conflict path, first in the per-file map
            // matching the sandbox's case sensitivity, then in the general content type. A request
            // with no shareable uses the case-sensitive map. On a hit, the request is marked for
            // retry with that content type's merger. On a miss, it returns true so the caller
            // falls back to the general instruction.
            private boolean handleMissingStorageMerger(IFailedAutoResolveRequest request, String generalContentType, HashMap<StringWrapper, String> sensitiveStorageMergerInstructions, HashMap<StringWrapper, String> insensitiveStorageMergerInstructions) {
                boolean useGeneralInstruction = false;
                String contentType = null;
                if (request.getConflictedShareable() != null && !request.getConflictedShareable().getSandbox().isCaseSensitive()) {
                    // Here and in initializeStorageMergerInstructions, the key comes from
                    // PathUtils.getString over path segments. Because Path drops leading and
                    // trailing separators from its segments, those separators in an instruction's
                    // filePath do not change the key.
                    contentType = insensitiveStorageMergerInstructions.get(new StringWrapper(PathUtils.getString(request.getConflictPath().segments()), false));
                } else {
                    contentType = sensitiveStorageMergerInstructions.get(new StringWrapper(PathUtils.getString(request.getConflictPath().segments()), true));
                }
                
                if (contentType != null) {
                    request.setRetryMerge(true);
                    request.defaultContentTypeMerger(contentType);
                } else if (generalContentType != null && generalContentType.length() >0) {
                    request.setRetryMerge(true);
                    request.defaultContentTypeMerger(generalContentType);
                } else {
                    useGeneralInstruction = true;
                }
                return useGeneralInstruction;
            }

            // Converts one failure into its REST form: component and versionable ids, the
            // versionable's item type, the conflict path and the two flags. The caller sets
            // exactly one of the two flags: unknownContentType for the first batch and noMerger
            // for the second.
            private FailedMergeDTO translateFailure(IFailedAutoResolveRequest request, boolean unknownContentType, boolean noMerger, IProgressMonitor monitor) throws FileSystemException {
                FailedMergeDTO failedMerge = FilesystemRestClientDTOconflictFactory.eINSTANCE.createFailedMergeDTO();
                failedMerge.setComponentItemId(request.getComponent().getItemId().getUuidValue());
                IVersionableHandle remote = request.getConflictedVersionable();
                failedMerge.setVersionableItemId(remote.getItemId().getUuidValue());
                failedMerge.setVersionableItemType(CoreUtil.getVersionableItemType(remote));
                failedMerge.setPath(CoreUtil.translatePath(request.getConflictPath()));
                failedMerge.setUnknownContentType(unknownContentType);
                failedMerge.setNoMergerForContentType(noMerger);
                return failedMerge;
            }
        
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return backupDilemmaUtil;
            }
        
        };
        return dilemmaHandler;
    }

    /**
     * Fills both lookup maps from the policy's per-file entries; a null array leaves both maps
     * empty. Each filePath is parsed with Path, and its segments form the key for both maps,
     * differing only in the sensitivity flag.
     */
    private static void initializeStorageMergerInstructions(ParmsStorageMergerInstructions[] storageMergerInstructions, HashMap<StringWrapper, String> sensitiveStorageMergerInstructions, HashMap<StringWrapper, String> insensitiveStorageMergerInstructions) {
        if (storageMergerInstructions != null) {
            for (ParmsStorageMergerInstructions instruction : storageMergerInstructions) {
                IPath path = new Path(instruction.filePath);
                sensitiveStorageMergerInstructions.put(new StringWrapper(PathUtils.getString(path.segments()), true), instruction.contentType);
                insensitiveStorageMergerInstructions.put(new StringWrapper(PathUtils.getString(path.segments()), false), instruction.contentType);
            }
        }
    }

    /**
     * Builds the auto-resolve operation but does not run it. Each selected change is registered
     * through autoResolveConflict, together with the workspace connection and the report it came
     * from. Progress uses 10 ticks for the connection and 10 for the conflict report.
     */
    private static IAutoResolveConflictsOperation prepareAutoResolveOperation(ParmsAutoMerge parms, ISyncViewProxy syncViewProxy, AutoResolveConflictsDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        
        IAutoResolveConflictsOperation op = IOperationFactory.instance.getAutoResolveConflictsOperation(dilemmaHandler, IRepositoryResolver.EXISTING_SHARED);
        ParmsExternalTool tool = parms.externalTool;
        // Only a supplied external tool is applied, together with its file patterns and policy.
        if (tool != null) {
            op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);            
        }
        
        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        
        ILogicalConflictReport conflictReport = getLogicalConflictReport(wc, syncViewProxy, monitor.newChild(10));
        
        Collection<ILogicalChange> changes;
        // conflictsToResolve takes precedence when non-empty, and itemsToResolve is used only
        // otherwise. autoResolve has already returned early when both are empty.
        if(parms.conflictsToResolve.length > 0){
            changes = getChanges(conflictReport, parms.conflictsToResolve);
        }else{
            changes = getChanges(conflictReport, parms.itemsToResolve);
        }
        
        for (ILogicalChange change : changes) {
            op.autoResolveConflict(wc, conflictReport, change);
        }
        return op;
    }

    /**
     * Selects every change on each requested component and versionable item, whatever its kind or
     * conflict type. The report is indexed once, then each request does two map lookups; ids that
     * are not in the report add nothing. Within one item, auto-merge changes come first, then
     * incidental changes, then conflicts, following the indexing order. Naming an item twice in
     * the request adds its changes twice.
     */
    private static Collection<ILogicalChange> getChanges(ILogicalConflictReport conflictReport, ParmsConflictedItemToResolve[] itemsToResolve) {
        ArrayList<ILogicalChange> logicalChanges = new ArrayList<ILogicalChange>(itemsToResolve.length);
        HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>> organizedConflictReport = new HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>>();
        
        organizeConflicts(conflictReport.autoMergeChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.incidentalChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.conflicts(), organizedConflictReport);
        
        for(ParmsConflictedItemToResolve conflictedItem : itemsToResolve){
            HashMap<UUID, Collection<ILogicalChange>> conflictedVersionables = organizedConflictReport.get(UUID.valueOf(conflictedItem.componentItemId));
            if (conflictedVersionables != null) {
                Collection<ILogicalChange> conflicts = conflictedVersionables.get(UUID.valueOf(conflictedItem.versionableItemId));
                if (conflicts != null) {
                    for (ILogicalChange change : conflicts) {
                        logicalChanges.add(change);
                    }
                }
            }
        }
        return logicalChanges;
    }
    
    /**
     * Marks the requested conflicts as merged. Unlike auto-resolve, this request supplies its own
     * unmerged-changes instruction, and those changes are recorded on the result. Progress is
     * split 10/10/80, and a cancel only sets the cancelled flag on the returned DTO.
     */
    public static ResolveAsMergedResultDTO resolveAsMerged(ParmsResolveAsMerged parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        
        ITeamRepository repository = CommonUtil.getTeamRepository(parms.workspace.repositoryUrl);
        ResolveAsMergedResultDTO result = FilesystemRestClientDTOconflictFactory.eINSTANCE.createResolveAsMergedResultDTO();
        MarkAsMergedDilemmaHandler dilemmaHandler = getMarkAsMergedDilemmaHandler(
            repository,
            parms.outOfSyncInstructions, result.getOutOfSyncShares(), 
            parms.pendingChangesDilemmaHandler, result.getConfigurationsWithUncheckedInChanges(), result.getCommitDilemma(),
            parms.missingRequiredChangesDilemmaHandler, result.getMissingRequiredChanges(), 
            parms.unmergedChangesDilemmaHandler, result.getUnmergedChanges(), 
            parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), 
            parms.updateDilemmaHandler, result.getUpdateDilemma(), 
            monitor.newChild(10));
        
        IMarkAsMergedOperation op = prepareMarkAsMergedOperation(parms, syncViewProxy, dilemmaHandler, monitor.newChild(10));
        
        try {
            op.run(monitor.newChild(80));
        } catch (OperationCanceledException ex) {
            result.setCancelled(true);
        }
        
        return result;
    }

    /**
     * Builds a MarkAsMergedDilemmaHandler whose callbacks record dilemmas into the given lists and
     * answer with instructions fixed when the handler is constructed. The missing-required,
     * unchecked-in and unmerged lists may be null; that callback then records nothing but still
     * returns its instruction. Line-delimiter, link and deleted-predecessor dilemmas go to a
     * commit handler. Deleted content and backups go to the sandbox-update helper, and
     * inaccessible items and sibling shares go to the update helper.
     */
    public static MarkAsMergedDilemmaHandler getMarkAsMergedDilemmaHandler(
            final ITeamRepository repository,
            final ParmsOutOfSyncInstructions outOfSyncDilemmaHandler, 
            final List<ShareDTO> outOfSyncShares, 
            final ParmsPendingChangesDilemmaHandler changeDilemmaHandler, 
            final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges, 
            final CommitDilemmaDTO commitDilemma,
            final String missingRequiredChangesDilemmaHandler, 
            final List<ConflictedChangeDTO> missingRequiredChanges, 
            final String unmergedChangesDilemmaHandler, 
            final List<ConflictedChangeDTO> unmergedChanges,
            final ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler, 
            final SandboxUpdateDilemmaDTO sandboxUpdateDilemma, 
            final ParmsUpdateDilemmaHandler updateDilemmaHandler,
            final UpdateDilemmaDTO updateDilemma,
            final IProgressMonitor progress) {
        MarkAsMergedDilemmaHandler dilemmaHandler = new MarkAsMergedDilemmaHandler() {
        
            // Field initialisers run once per handler, so these helpers and the out-of-sync
            // handler are shared by every callback on it.
            SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
            final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(updateDilemmaHandler, updateDilemma);
            OutOfSyncDilemmaHandler oosDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(outOfSyncDilemmaHandler, outOfSyncShares, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
            // The commit handler receives this handler's out-of-sync handler rather than building
            // another, along with the same sandbox-update and update settings.
            CommitDilemmaHandler commitDilemmaHandler = CommitUtil.getCommitDilemmaHandler(changeDilemmaHandler, commitDilemma, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, updateDilemmaHandler, updateDilemma, oosDilemmaHandler);
            
            int uncheckedinChangesInstruction = CommitUtil.getUncheckedInChangesInstruction(changeDilemmaHandler);
            // The missing-required and unmerged instructions are parsed once here. Any value other
            // than continue or cancel, null included, becomes 2.
            int missingRequiredChangesInstruction = getInstruction(missingRequiredChangesDilemmaHandler);
            int unmergedChangesInstruction = getInstruction(unmergedChangesDilemmaHandler);
            
            public int missingRequiredChanges(Collection<ILogicalChange> requiredChanges) {
                if (missingRequiredChanges != null) {
                    for (ILogicalChange change : requiredChanges) {
                        ConflictedChangeDTO conflictedChange = translateConflictedChange(change);
                        missingRequiredChanges.add(conflictedChange);
                    }
                }
                return missingRequiredChangesInstruction;
            }
        
            // Groups the changes by a configuration descriptor built from the repository's id and
            // URI and from each change's connection and component. It then records one DTO per
            // group, with the number of changes in it. Example: three changes whose descriptors
            // fall into two equal groups, two changes in one and one in the other, give two DTOs
            // with counts 2 and 1.
            public int uncheckedInChanges(Collection<ILocalChange> changes) {
                if (configurationsWithUncheckedInChanges != null) {
                    Map<ConfigurationDescriptor, Collection<ILocalChange>> configurationToChangesMap = new HashMap<ConfigurationDescriptor, Collection<ILocalChange>>();
                    for (ILocalChange uncheckedInChange : changes) {
                        ConfigurationDescriptor configuration = new ConfigurationDescriptor(repository.getId(), repository.getRepositoryURI(), uncheckedInChange.getConnection(), uncheckedInChange.getComponent());
                        Collection<ILocalChange> configurationChanges = configurationToChangesMap.get(configuration);
                        if (configurationChanges == null) {
                            configurationChanges = new ArrayList<ILocalChange>();
                            configurationToChangesMap.put(configuration, configurationChanges);
                        }
                        configurationChanges.add(uncheckedInChange);
                    }
                    
                    // The entries come from a HashMap, so the DTOs are appended in no guaranteed
                    // order.
                    for (Map.Entry<ConfigurationDescriptor, Collection<ILocalChange>> entry : configurationToChangesMap.entrySet()) {
                        ConfigurationWithUncheckedInChangesDTO uncheckedInChanges = FilesystemRestClientDTOcoreFactory.eINSTANCE.createConfigurationWithUncheckedInChangesDTO();
                        uncheckedInChanges.setConfiguration(CoreUtil.translateConfigurationDescriptor(entry.getKey()));
                        uncheckedInChanges.setChangeCount(entry.getValue().size());
                        configurationsWithUncheckedInChanges.add(uncheckedInChanges);
                    }
                }
                return uncheckedinChangesInstruction;
            }
        
            public int unmergedChanges(Collection<ILogicalChange> changes) {
                if (unmergedChanges != null) {
                    for (ILogicalChange change : changes) {
                        ConflictedChangeDTO conflictedChange = translateConflictedChange(change);
                        unmergedChanges.add(conflictedChange);
                    }
                }
                return unmergedChangesInstruction;
            }
        
            public int lineDelimiterErrors(Collection<? extends ILineDelimiterUploadFailure> failedFiles, IProgressMonitor monitor) throws FileSystemException {
                return commitDilemmaHandler.lineDelimiterErrors(failedFiles, monitor);
            }
        
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return oosDilemmaHandler;
            }
        
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }
        
            public void linkWarnings(boolean anyBrokenLinks, boolean anyNonInteroperableLinks, IShareable[] shareables, String[] targets, 
                            Boolean[] directoryLinks, Boolean[] broken, Boolean[] nonInteroperable) {
                commitDilemmaHandler.linkWarnings(anyBrokenLinks, anyNonInteroperableLinks, shareables, targets, directoryLinks, broken, nonInteroperable);
            }

            public int predecessorContentDeletedErrors(Collection<IShareable> failedUploads) {
                return commitDilemmaHandler.predecessorContentDeletedErrors(failedUploads);
            }
        
            public int deletedContent(Collection<IShareable> contentDeleted) {
                return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }
            
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }
        };
        return dilemmaHandler;
    }
    
    /**
     * Builds the mark-as-merged operation. setContext is called before addChangesToResolve,
     * handing over the workspace connection and the report the selected changes were taken from.
     * The request's commit and pre-operation refresh settings are then applied.
     */
    private static IMarkAsMergedOperation prepareMarkAsMergedOperation(ParmsResolveAsMerged parms, ISyncViewProxy syncViewProxy, MarkAsMergedDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        
        ILogicalConflictReport conflictReport = getLogicalConflictReport(wc, syncViewProxy, monitor.newChild(10));
        
        // Changes are selected by kind and, for conflicts, by conflict type, so only the exact
        // requested changes are marked.
        Collection<ILogicalChange> changes = getChanges(conflictReport, parms.conflictsToResolve);
        
        IMarkAsMergedOperation op = IOperationFactory.instance.getMarkAsMergedOperation(dilemmaHandler);
        
        op.setContext(wc, conflictReport);
        op.addChangesToResolve(changes);

        CommitUtil.configureCommit(parms.pendingChangesDilemmaHandler, op);
        RefreshUtil.configureRefresh(parms.preoperationRefresh, op);

        return op;
    }
    
    /**
     * Resolves the requested conflicts with the proposed state by running an apply-accepted
     * operation. Dilemmas are collected into the result DTO's lists, and a cancel sets its
     * cancelled flag. Progress is split 10/10/80.
     */
    public static ResolveWithProposedResultDTO resolveWithProposed(ParmsResolveWithProposed parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        
        ResolveWithProposedResultDTO result = FilesystemRestClientDTOconflictFactory.eINSTANCE.createResolveWithProposedResultDTO();
        ApplyAcceptedDilemmaHandler dilemmaHandler = getApplyAcceptedDilemmaHandler(parms.outOfSyncInstructions, result.getOutOfSyncShares(), parms.missingRequiredChangesDilemmaHandler, result.getMissingRequiredChanges(), parms.sandboxUpdateDilemmaHandler, result.getSandboxUpdateDilemma(), parms.updateDilemmaHandler, result.getUpdateDilemma(), monitor.newChild(10));

        IApplyAcceptedOperation op = prepareApplyAcceptedOperation(parms, syncViewProxy, dilemmaHandler, monitor.newChild(10));
        
        try {
            op.run(monitor.newChild(80));
        } catch (OperationCanceledException ex) {
            result.setCancelled(true);
        }
        
        return result;
    }
    
    /**
     * Works like getMarkAsMergedDilemmaHandler, but without commit, unchecked-in or unmerged
     * callbacks. A null missingRequiredChanges list makes that callback record nothing while still
     * returning the parsed instruction. evaluateResolveWithProposed passes null for every list.
     */
    public static ApplyAcceptedDilemmaHandler getApplyAcceptedDilemmaHandler(
            final ParmsOutOfSyncInstructions outOfSyncDilemmaHandler, 
            final List<ShareDTO> outOfSyncShares, 
            final String missingRequiredChangesDilemmaHandler, 
            final List<ConflictedChangeDTO> missingRequiredChanges, 
            final ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler, 
            final SandboxUpdateDilemmaDTO sandboxUpdateDilemma, 
            final ParmsUpdateDilemmaHandler updateDilemmaHandler,
            final UpdateDilemmaDTO updateDilemma,
            final IProgressMonitor progress) {
        
        ApplyAcceptedDilemmaHandler dilemmaHandler = new ApplyAcceptedDilemmaHandler () {
        
            final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(sandboxUpdateDilemmaHandler, sandboxUpdateDilemma);
            final UpdateDilemmaUtil updateDilemmaUtil = new UpdateDilemmaUtil(updateDilemmaHandler, updateDilemma);
            OutOfSyncDilemmaHandler oosDilemmaHandler = VerifyOutOfSyncUtil.getOutOfSyncDilemmaHandler(outOfSyncDilemmaHandler, outOfSyncShares, sandboxUpdateDilemmaHandler, sandboxUpdateDilemma, progress);
            int missingRequiredChangesInstruction = getInstruction(missingRequiredChangesDilemmaHandler);

            public int missingRequiredChanges(Collection<ILogicalChange> requiredChanges) {
                if (missingRequiredChanges != null) {
                    for (ILogicalChange change : requiredChanges) {
                        ConflictedChangeDTO conflictedChange = translateConflictedChange(change);
                        missingRequiredChanges.add(conflictedChange);
                    }
                }
                return missingRequiredChangesInstruction;
            }
        
            public OutOfSyncDilemmaHandler getOutOfSyncDilemmaHandler() {
                return oosDilemmaHandler;
            }
        
            public BackupDilemmaHandler getBackupDilemmaHandler() {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }
        
            public int deletedContent(Collection<IShareable> contentDeleted) {
                return sandboxUpdateDilemmaUtil.deletedContent(contentDeleted);
            }

            public int inaccessibleForUpdate(Collection<IShareable> shareables) {
                return updateDilemmaUtil.inaccessibleForUpdate(shareables);
            }
            
            public int siblingSharesToAdd(Collection<IShareable> shareables) {
                return updateDilemmaUtil.siblingSharesToAdd(shareables);
            }
        };
        return dilemmaHandler;
    }
    
    
    /**
     * Builds the apply-accepted operation and, for each conflict whose request gives a new name,
     * the parent folder and name to resolve it into. getChanges fills three lists in lockstep, so
     * both iterators advance once per change and stay aligned with it. A change that is not an
     * ILogicalConflict, or whose request gave no new name, gets no parent set.
     */
    private static IApplyAcceptedOperation prepareApplyAcceptedOperation(ParmsResolveWithProposed parms, ISyncViewProxy syncViewProxy, ApplyAcceptedDilemmaHandler dilemmaHandler, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);

        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        
        ILogicalConflictReport conflictReport = getLogicalConflictReport(wc, syncViewProxy, monitor.newChild(10));
        
        List<ILogicalChange> changes = new ArrayList<ILogicalChange>();
        List<IFolderHandle> parentFolders = new ArrayList<IFolderHandle>();
        List<String> names = new ArrayList<String>();
        getChanges(wc.teamRepository(), conflictReport, parms.conflictsToResolve, changes, parentFolders, names);
        
        IApplyAcceptedOperation op = IOperationFactory.instance.getApplyAcceptedOperation(dilemmaHandler);
        
        op.setContext(wc, conflictReport);
        op.addChangesToResolve(changes);
        // parentFolders and names hold one entry per change
        Iterator<IFolderHandle> iParentFolders = parentFolders.iterator();
        Iterator<String> iNames = names.iterator();
        for (ILogicalChange change : changes) {
            IFolderHandle parentFolder = iParentFolders.next();
            String name = iNames.next();
            if (change instanceof ILogicalConflict) {
                if (parentFolder != null) {
                    op.setParentForResolution((ILogicalConflict) change, parentFolder, name);
                }
            }
        }        
        return op;
    }
    
    /**
     * The report comes from the sync view proxy for the given workspace connection. Each prepare
     * step fetches a fresh report per request.
     */
    private static ILogicalConflictReport getLogicalConflictReport(IWorkspaceConnection workspace, ISyncViewProxy syncViewProxy, IProgressMonitor monitor) throws TeamRepositoryException {
        ILogicalConflictReport conflictReport = syncViewProxy.getLogicalConflictReport(workspace, monitor);
        return conflictReport;
    }

    /**
     * Selects the requested changes as the other overload does. For each selected change, it also
     * appends a parent folder handle and a name, or two nulls, so the three output lists each grow
     * by one entry per change. Only conflicts whose request has a non-empty newName get a parent:
     * a folder handle built in the given repository from newParentFolderItemId.
     */
    private static void getChanges(ITeamRepository repo, ILogicalConflictReport conflictReport, ParmsConflictsToResolveWithProposed[] conflictsToResolve, List<ILogicalChange> logicalChanges, List<IFolderHandle> parentFolders, List<String> names) {
        HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>> organizedConflictReport = new HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>>();
        
        organizeConflicts(conflictReport.autoMergeChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.incidentalChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.conflicts(), organizedConflictReport);
        
        // Example: kind "conflict" with type "move_move" parses to kind 1 and type 6, so only
        // type-6 conflicts on the named component and item are taken. Kind "incidental" parses to
        // 3, so every incidental change on the item is taken and the conflictType string is
        // ignored.
        for(ParmsConflictsToResolveWithProposed conflictToResolve : conflictsToResolve){
            int kind = getKind(conflictToResolve.kind);
            int conflictType = -1;
            // kind 1 is a conflict
            if (kind == 1) {
                conflictType = getConflictType(conflictToResolve.conflictType);
            }
            
            HashMap<UUID, Collection<ILogicalChange>> conflictedVersionables = organizedConflictReport.get(UUID.valueOf(conflictToResolve.componentItemId));
            if (conflictedVersionables != null) {
                Collection<ILogicalChange> conflicts = conflictedVersionables.get(UUID.valueOf(conflictToResolve.versionableItemId));
                if (conflicts != null) {
                    for (ILogicalChange change : conflicts) {
                        if (change.kind() == kind) {
                            if (kind == 1) {
                                if (((ILogicalConflict)change).conflictType() == conflictType) {
		                            logicalChanges.add(change);
		                    		if (conflictToResolve.newName != null && conflictToResolve.newName.length() > 0) {
		                                // newParentFolderItemId is read only when newName is
		                                // non-empty, so requests without a rename may leave it
		                                // unset.
		                                IFolderHandle parent = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(conflictToResolve.newParentFolderItemId), null);
		                    			parentFolders.add(parent);
		                    			names.add(conflictToResolve.newName);
		                    		} else {
		            	    			parentFolders.add(null);
		                    			names.add(null);
		            	    		}
                                }
                            } else {
                                logicalChanges.add(change);
	                			parentFolders.add(null);
	                			names.add(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the changes matching each request's component, versionable item and kind, and for
     * conflicts also its conflict type. Unknown kind or conflict type strings throw
     * IllegalArgumentException from the parsers before any lookup, while ids absent from the
     * report are skipped without error. The list is presized to the request count, though one
     * request may select several changes or none.
     */
    private static Collection<ILogicalChange> getChanges(ILogicalConflictReport conflictReport,
            ParmsConflictsToResolve[] conflictsToResolve) {
        ArrayList<ILogicalChange> logicalChanges = new ArrayList<ILogicalChange>(conflictsToResolve.length);
        HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>> organizedConflictReport = new HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>>();
        
        organizeConflicts(conflictReport.autoMergeChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.incidentalChanges(), organizedConflictReport);
        organizeConflicts(conflictReport.conflicts(), organizedConflictReport);
        
        for(ParmsConflictsToResolve conflictToResolve : conflictsToResolve){
            int kind = getKind(conflictToResolve.kind);
            // The placeholder is never compared: conflictType is parsed and used only for kind 1.
            // A non-conflict request may therefore leave its conflictType string unset.
            int conflictType = -1;
            // kind 1 is a conflict
            if (kind == 1) {
                conflictType = getConflictType(conflictToResolve.conflictType);
            }
            
            HashMap<UUID, Collection<ILogicalChange>> conflictedVersionables = organizedConflictReport.get(UUID.valueOf(conflictToResolve.componentItemId));
            if (conflictedVersionables != null) {
                Collection<ILogicalChange> conflicts = conflictedVersionables.get(UUID.valueOf(conflictToResolve.versionableItemId));
                if (conflicts != null) {
                    for (ILogicalChange change : conflicts) {
                        if (change.kind() == kind) {
                            if (kind == 1) {
                                if (((ILogicalConflict)change).conflictType() == conflictType) {
		                            logicalChanges.add(change);
                                }
                            } else {
                                logicalChanges.add(change);
                            }
                        }
                    }
                }
            }
        }
        return logicalChanges;
    }
    
    /**
     * kind must be non-null, since equals is called on it. Any value other than the three kind
     * strings throws IllegalArgumentException. The returned codes are the ones compared with
     * ILogicalChange.kind() throughout this class.
     */
    private static int getKind(String kind) {
        if (kind.equals(KIND_CONFLICT)) {
            return 1;
        } else if (kind.equals(KIND_INCIDENTAL)) {
            return 3;
        } else if (kind.equals(KIND_AUTO_RESOLVE)) { 
            return 2;
        } 
        
        throw new IllegalArgumentException(NLS.bind("Invalid kind : {0} was supplied", kind)); //$NON-NLS-1$
    }
    
    /**
     * Each constant comes first in its equals call, so a null conflictType falls through to the
     * IllegalArgumentException rather than causing a NullPointerException.
     */
    private static int getConflictType(String conflictType) {
        if (CONFLICT_TYPE_ADD_ADD.equals(conflictType)) {
            return 1;
        } else if (CONFLICT_TYPE_ADD_DELETE.equals(conflictType)) {
            return 2;
        } else if (CONFLICT_TYPE_DELETE_ADD.equals(conflictType)) {
            return 3;
        } else if (CONFLICT_TYPE_DELETE_MOVE.equals(conflictType)) {
            return 4;
        } else if (CONFLICT_TYPE_DELETE_MODIFY.equals(conflictType)) {
            return 5;
        } else if (CONFLICT_TYPE_MOVE_MOVE.equals(conflictType)) { 
            return 6;
        } else if (CONFLICT_TYPE_MOVE_ADD.equals(conflictType)) {
            return 7;
        } else if (CONFLICT_TYPE_MOVE_DELETE.equals(conflictType)) {
            return 8;
        } else if (CONFLICT_TYPE_MODIFY_MODIFY.equals(conflictType)) {
            return 9;
        } else if (CONFLICT_TYPE_MODIFY_DELETE.equals(conflictType)) {
            return 10;
        } else if (CONFLICT_TYPE_UNKNOWN.equals(conflictType)) {
            return 11;
        }
        
        throw new IllegalArgumentException(NLS.bind("Invalid conflictType : {0} was supplied", conflictType)); //$NON-NLS-1$
    }
    
    /**
     * Reverse of getKind(String); a kind code other than 1, 2 or 3 gives null.
     */
    public static String getKind(ILogicalChange logicalChange) {
        if (logicalChange.kind() == 1) {
            return KIND_CONFLICT;
        } else if (logicalChange.kind() == 3) {
            return KIND_INCIDENTAL;
        } else if (logicalChange.kind() == 2) { 
            return KIND_AUTO_RESOLVE;
        }
        return null;
    }
    
    /**
     * Returns the wire string for a conflict's type code. It returns null when the change is not
     * of kind 1 or its code lies outside 1 to 11.
     */
    public static String getConflictType(ILogicalChange logicalChange) {
        if (logicalChange.kind() == 1) {

            int conflictType = ((ILogicalConflict)logicalChange).conflictType();
            if (conflictType == 1) {
                return CONFLICT_TYPE_ADD_ADD;
            } else if (conflictType == 2) {
                return CONFLICT_TYPE_ADD_DELETE;
            } else if (conflictType == 3) {
                return CONFLICT_TYPE_DELETE_ADD;
            } else if (conflictType == 4) {
                return CONFLICT_TYPE_DELETE_MOVE;
            } else if (conflictType == 5) {
                return CONFLICT_TYPE_DELETE_MODIFY;
            } else if (conflictType == 6) { 
                return CONFLICT_TYPE_MOVE_MOVE;
            } else if (conflictType == 7) {
                return CONFLICT_TYPE_MOVE_ADD;
            } else if (conflictType == 8) {
                return CONFLICT_TYPE_MOVE_DELETE;
            } else if (conflictType == 9) { 
                return CONFLICT_TYPE_MODIFY_MODIFY;
            } else if (conflictType == 10) {
                return CONFLICT_TYPE_MODIFY_DELETE;
            } else if (conflictType == 11) {
                return CONFLICT_TYPE_UNKNOWN;
            }
        }
        
        return null;
    }
    
    /**
     * Indexes changes into a two-level map: component item id, then versionable item id, then the
     * changes on that item. Each change is appended to any existing list, so calling this for
     * several collections merges them while keeping call order within each item. New inner lists
     * start with capacity 2.
     */
    private static void organizeConflicts(Collection<? extends ILogicalChange> changes, HashMap<UUID, HashMap<UUID, Collection<ILogicalChange>>> organizedConflictReport) {
        for (ILogicalChange change : changes) {
            HashMap<UUID, Collection<ILogicalChange>> conflictedVersionables = organizedConflictReport.get(change.component().getItemId());
            if (conflictedVersionables == null) {
                conflictedVersionables = new HashMap<UUID, Collection<ILogicalChange>>();
            	organizedConflictReport.put(change.component().getItemId(), conflictedVersionables);
            }
        
            Collection<ILogicalChange> conflicts = conflictedVersionables.get(change.item().getItemId());
            if (conflicts == null) {
                conflicts = new ArrayList<ILogicalChange>(2);
                conflictedVersionables.put(change.item().getItemId(), conflicts);
            }
        
            conflicts.add(change);
        }
    }
    
    /**
     * Builds the REST form of a change: ids, item type, the kind string and, for conflicts, the
     * conflict type string. Codes outside the known sets leave the kind or conflict type unset.
     * The mapping is the same as in getKind(ILogicalChange) and getConflictType(ILogicalChange),
     * only checked in a different order.
     */
    private static ConflictedChangeDTO translateConflictedChange(ILogicalChange change) {
        ConflictedChangeDTO conflictedChange = FilesystemRestClientDTOconflictFactory.eINSTANCE.createConflictedChangeDTO();
        conflictedChange.setComponentItemId(change.component().getItemId().getUuidValue());
        conflictedChange.setVersionableItemId(change.item().getItemId().getUuidValue());
        conflictedChange.setVersionableItemType(CoreUtil.getVersionableItemType(change.item()));
        if (change.kind() == 1) {
            conflictedChange.setKind(KIND_CONFLICT);
            ILogicalConflict conflict = (ILogicalConflict)change; 
            if (conflict.conflictType() == 1) {
                conflictedChange.setConflictType(CONFLICT_TYPE_ADD_ADD);
            } else if (conflict.conflictType() == 2) {
                conflictedChange.setConflictType(CONFLICT_TYPE_ADD_DELETE);
            } else if (conflict.conflictType() == 3) {
                conflictedChange.setConflictType(CONFLICT_TYPE_DELETE_ADD);
            } else if (conflict.conflictType() == 5) {
                conflictedChange.setConflictType(CONFLICT_TYPE_DELETE_MODIFY);
            } else if (conflict.conflictType() == 4) {
                conflictedChange.setConflictType(CONFLICT_TYPE_DELETE_MOVE);
            } else if (conflict.conflictType() == 10) {
                conflictedChange.setConflictType(CONFLICT_TYPE_MODIFY_DELETE);
            } else if (conflict.conflictType() == 9) {
                conflictedChange.setConflictType(CONFLICT_TYPE_MODIFY_MODIFY);
            } else if (conflict.conflictType() == 7) {
                conflictedChange.setConflictType(CONFLICT_TYPE_MOVE_ADD);
            } else if (conflict.conflictType() == 8) {
                conflictedChange.setConflictType(CONFLICT_TYPE_MOVE_DELETE);
            } else if (conflict.conflictType() == 6) {
                conflictedChange.setConflictType(CONFLICT_TYPE_MOVE_MOVE);
            } else if (conflict.conflictType() == 11) {
                conflictedChange.setConflictType(CONFLICT_TYPE_UNKNOWN);
            }
        } else if (change.kind() == 3) {
            conflictedChange.setKind(KIND_INCIDENTAL);
        } else if (change.kind() == 2){
            conflictedChange.setKind(KIND_AUTO_RESOLVE);
        }
        
        // change type 8 is a move
        if (change.isChangeType(8)) {
            conflictedChange.setPath(CoreUtil.translatePath(change.getNewPathHint()));
        } else {
            conflictedChange.setPath(CoreUtil.translatePath(change.getPathHint()));
        }
        return conflictedChange;
    }

    /**
     * Example: "continue" gives 0 and "cancel" gives 1. null, "" and "Cancel" all give 2, since
     * the comparison is case-sensitive and called on the constant.
     */
    private static int getInstruction(String dilemmaInstruction) {
        if (CONTINUE_DILEMMA.equals(dilemmaInstruction)) {
            return 0;
        } else if (CANCEL_DILEMMA.equals(dilemmaInstruction)) {
            return 1;
        } 
        
        // fail
        return 2;
    }
    
    /**
     * Dry run for resolveWithProposed. It prepares the same apply-accepted operation but never
     * runs it, and reports which selected changes would need content removed and which need a
     * parent folder chosen. The handler is given null for every output list, so its
     * missing-required callback records nothing; only the two evaluation lists are filled.
     */
    public static ResolveWithProposedEvaluationDTO evaluateResolveWithProposed(ParmsResolveWithProposed parms, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        
        ResolveWithProposedEvaluationDTO result = FilesystemRestClientDTOconflictFactory.eINSTANCE.createResolveWithProposedEvaluationDTO();
        ApplyAcceptedDilemmaHandler dilemmaHandler = getApplyAcceptedDilemmaHandler(parms.outOfSyncInstructions, null,
                parms.missingRequiredChangesDilemmaHandler, null,
                parms.sandboxUpdateDilemmaHandler, null,
                parms.updateDilemmaHandler, null,
                monitor.newChild(10));
        
        IApplyAcceptedOperation op = prepareApplyAcceptedOperation(parms, syncViewProxy, dilemmaHandler, monitor.newChild(10));
        for (ILogicalChange change : op.needContentToRemoved()) {
            result.getNeedContentToRemoved().add(translateConflictedChange(change));
        }

        for (ILogicalChange change : op.needParentForResolution()) {
            result.getNeedParentForResolution().add(translateConflictedChange(change));
        }
        return result;
    }
    
    /**
     * Selects changes for other callers with the same kind and conflict-type filtering as
     * mark-as-merged. The whole 10-tick monitor goes to fetching the report.
     */
    public static Collection<ILogicalChange> getConflicts(IWorkspaceConnection workspace, ParmsConflictsToResolve[] conflictsToResolve, ISyncViewProxy syncViewProxy, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 10);

        ILogicalConflictReport conflictReport = getLogicalConflictReport(workspace, syncViewProxy, monitor.newChild(10));           
        return getChanges(conflictReport, conflictsToResolve);
    }

    /**
     * Resolves local sandbox conflicts as merged and returns nothing. A cancel is swallowed, so
     * the caller cannot tell a cancelled run from a completed one.
     */
    public static void resolveLocalConflictsAsMerged(ParmsResolveLocalConflicts parms, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IResolveLocalConflictsAsMergedOperation op = prepareResolveLocalConflictsAsMergedOperation(parms, monitor.newChild(100));
        try {
            op.run(monitor.newChild(80));
        } catch (OperationCanceledException ex) {
            //Do nothing
        }
    }
    /**
     * Turns each requested local conflict into a descriptor. The descriptor combines the
     * workspace's context handle, a component handle built from the component id, the sandbox
     * found at sandboxPath, and the versionable's id. The sandbox is looked up once and shared by
     * every descriptor. After the workspace connection, remaining work is reset to one tick per
     * conflict.
     */
    private static IResolveLocalConflictsAsMergedOperation prepareResolveLocalConflictsAsMergedOperation(
            ParmsResolveLocalConflicts parms, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        
        IResolveLocalConflictsAsMergedOperation op = IOperationFactory.instance.getResolveLocalConflictsAsMergedOperation();
        
        monitor.setWorkRemaining(parms.localConflictsToResolve.length);
        PathLocation sandBoxLocation = new PathLocation(new Path(parms.sandboxPath));
        ISandbox sandbox = SharingManager.getInstance().getSandbox(sandBoxLocation, false);
        
        for(ParmsLocalConflictToResolve toResolve : parms.localConflictsToResolve){
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(toResolve.componentItemId), null);
            LocalConflictDescriptor descriptor = new LocalConflictDescriptor(wc.getContextHandle(), componentHandle, sandbox, UUID.valueOf(toResolve.versionableItemId));
            op.addConflictToResolve(descriptor);
            monitor.newChild(1);
        }

        
        return op;
    }

    /**
     * Auto-resolves local sandbox conflicts. The sandbox update dilemma DTO is created before
     * preparing, because the backup handler is built on its backedUpToShed list. The resolved
     * count is set only when run returns normally; on a cancel, the result carries the cancelled
     * flag instead.
     */
    public static AutoResolveLocalConflictsResultDTO autoResolveLocalConflictsAsMerged(ParmsResolveLocalConflicts parms, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {      
        AutoResolveLocalConflictsResultDTO result = FilesystemRestClientDTOconflictFactory.eINSTANCE.createAutoResolveLocalConflictsResultDTO();
        result.setSandboxUpdateDilemma(FilesystemRestClientDTOdilemmaFactory.eINSTANCE.createSandboxUpdateDilemmaDTO());
        IAutoResolveLocalConflictsOperation autoResolveOp = prepareAutoResolveLocalConflictsOperation(parms, result, monitor);
        
        try {
            autoResolveOp.run(monitor);
    
            result.setNumberConflictsResolved(autoResolveOp.numberOfConflictsResolved());
        } catch (OperationCanceledException ex) {
            result.setCancelled(true); 
        }
        return result;
    }
    
    /**
     * Builds the local auto-resolve operation. It sets a backup handler, an optional external
     * merge tool, the team repository and the sandbox, all before the conflicts are added.
     * Conflict descriptors are built exactly as in prepareResolveLocalConflictsAsMergedOperation,
     * one progress tick each.
     */
    private static IAutoResolveLocalConflictsOperation prepareAutoResolveLocalConflictsOperation(
            ParmsResolveLocalConflicts parms, AutoResolveLocalConflictsResultDTO result, IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));

        ParmsBackupDilemmaHandler backupHandler = null;
        // sandboxUpdateDilemmaHandler is optional; without it, BackupUtil receives a null backup
        // handler.
        if(parms.sandboxUpdateDilemmaHandler != null){
            backupHandler = parms.sandboxUpdateDilemmaHandler.backupDilemmaHandler;
        }
        BackupDilemmaHandler dilemmaHandler = BackupUtil.getBackupDilemmaHandler(backupHandler, result.getSandboxUpdateDilemma().getBackedUpToShed());

        IAutoResolveLocalConflictsOperation op = IOperationFactory.instance.getAutoResolveLocalConflictsOperation(dilemmaHandler);
        ParmsExternalTool tool = parms.externalTool;
        if (tool != null) {
            op.setFileContentMerger(tool.externalTool, tool.filePatterns, tool.policy);
        }        
        op.setTeamRepository(parms.workspace.getTeamRepository());
        monitor.setWorkRemaining(parms.localConflictsToResolve.length);
        PathLocation sandBoxLocation = new PathLocation(new Path(parms.sandboxPath));
        ISandbox sandbox = SharingManager.getInstance().getSandbox(sandBoxLocation, false);
        
        op.setSandbox(sandbox);
        
        for(ParmsLocalConflictToResolve toResolve : parms.localConflictsToResolve){
            IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(toResolve.componentItemId), null);
            LocalConflictDescriptor descriptor = new LocalConflictDescriptor(wc.getContextHandle(), componentHandle, sandbox, UUID.valueOf(toResolve.versionableItemId));
            op.addConflictToResolve(descriptor);
            monitor.newChild(1);
        }

        
        return op;
    }

}
