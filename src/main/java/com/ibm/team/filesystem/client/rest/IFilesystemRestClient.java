/*
 * Declares the client-side contract for a filesystem REST service. It has one method per remote
 * operation: each takes a Parms request object, most also take an IProgressMonitor, and each
 * returns a result DTO, an array of DTOs, a String, a boolean or nothing. Many reads come in
 * pairs, a get method and a post method that take the same Parms type and return the same result
 * type, so a caller can use either form and get the same shape back. String constants give the
 * exact wire values for issue, conflict, line-ending, change-log entry, flow-direction, read-scope
 * and patch-handling choices, and the keys for refresh notifications. Nested classes implementing
 * IParameterWrapper carry the payload of those notifications, and each is tagged with its own
 * static TYPE string.
 */
package com.ibm.team.filesystem.client.rest;

import com.ibm.team.calm.foundation.common.internal.rcp.dto.OslcDialog_DTO;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.rest.exceptions.SandboxRegistrationException;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAbortCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAcceptAsPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsActivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAddToAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAssociateChangeRequestInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAutoMerge;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetGetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetRelease;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeLogCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSummary;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckinPolicy;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCombineDeleteAdd;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompareCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentTarget;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContentTransfer;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCorruptionListener;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeactivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeallocateCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteContent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliver;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDiscardChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsFindShareablesList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAllStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselineChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselineSetHierarchyResult;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangedComponentCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetComponentsCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetIgnoredResourcesPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetLinkTypes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetRelatedArtifacts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetShares;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetSubComponentInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetWorkspaceDetails;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGlobalConfigurationDialog;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGuessRepositoryURI;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreLocationList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreRuleList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInputNameCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoad;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadFiles;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogin;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogout;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMagicList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMergePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOpenCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingPatches;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostAddChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostRemoveChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostValidateSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspaceFromHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProcessAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProjectPickerInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutComponent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRebuildSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRegisteredSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRelocateChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveFromAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemovePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveSuspendedChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsReorderAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveAsMerged;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveLocalConflicts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveWithProposed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourcePropertyUpdates;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResumeChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxListening;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxLoadRules;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetChangeSetComment;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetCurrentChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetVersionablePermissionsRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSuspendChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncDescription;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncSameOccurrences;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncViewFilters;
import com.ibm.team.filesystem.client.rest.parameters.ParmsTeamRepository;
import com.ibm.team.filesystem.client.rest.parameters.ParmsTransferLockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoCheckedInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoMerges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnload;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnlockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsVerifyInSync;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceSandboxSubfolder;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceTarget;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdate;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AddChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AssociateChangeRequestInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CompleteChangeSetsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CreateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliverResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DiscardResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.RemoveChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ResumeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.SuspendResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoCheckedInChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoLocalChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoMergesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.WorkspaceUpdateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.AutoResolveLocalConflictsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAsMergedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAutoMergeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.SandboxDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.SubComponentInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoriesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.MetadataValidationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.RebuildCopyFileAreaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRulesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoredResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadFileOperationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.SandboxLoadRulesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.UnLoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockedResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.UnlockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AbortCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AcceptQueueDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CompleteCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ProcessAcceptQueueResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.UpdateCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ChangeSummaryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CheckinPolicyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ContentTransferDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FindShareablesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.MagicDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.RelatedArtifactsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcePropertyChangeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SandboxPathsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.AcceptAsPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEBaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CESyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.DescriptionSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselineSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselinesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.MergePatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.OutOfSyncWorkspacesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.PendingPatchesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SameOccurrencesSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncStatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewFiltersDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.VerifyInSyncResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.BaselineCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ChangeSetCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ComponentCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineSetResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.DeleteFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.GetWorkspaceDetailsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.MoveFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.PutWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.WorkspaceCustomAttributesDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.scm.common.IContextHandle;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementations carry out every operation, and the interface keeps no instance state, so what a
 * call sees depends on its Parms argument and on the implementation. Most methods declare
 * TeamRepositoryException. A few declare no checked exception at all: getTeamRepositories,
 * getTeamRepository, getLockedResources, getOutOfSyncWorkspaces, getSyncStatus and the
 * monitor-less accessors. The sandbox registry and share queries declare FileSystemException
 * instead, so callers must handle each group differently.
 */
public interface IFilesystemRestClient {
	
    /**
     * The notification key is a different string from SyncViewDTORefreshEvent.TYPE
     * ("SyncViewDTORefresh"), so a listener matching on one will not match the other.
     */
    public static final String SYNCVIEWDTO_REFRESH_NOTIFICATION_KEY = "SyncViewDTORefreshNotification";
    
    /**
     * Pairs with IgnoredResourcesDTORefreshEvent, whose TYPE is the shorter
     * "IgnoredResourcesDTORefresh"; keep the two strings apart when matching.
     */
    public static final String IGNOREDRESOURCESDTO_REFRESH_NOTIFICATION_KEY = "IgnoredResourcesDTORefreshNotification"; 
    
    /**
     * The matching event class is LockedResourcesDTORefreshEvent, whose TYPE drops the
     * "Notification" suffix used here.
     */
    public static final String LOCKEDRESOURCESDTO_REFRESH_NOTIFICATION_KEY = "LockedResourcesDTORefreshNotification";
    
    /**
     * Key for out-of-sync workspace refreshes; OutOfSyncWorkspacesDTORefreshEvent.TYPE is
     * "OutOfSyncWorkspacesDTORefresh", not this value.
     */
    public static final String OUTOFSYNCWORKSPACESDTO_REFRESH_NOTIFICATION_KEY = "OutOfSyncWorkspacesDTORefreshNotification";

    /**
     * The key value starts with "NewChangeSetDTO" although the event class is
     * NewChangeSetInSyncViewEvent with TYPE "NewChangeSetInSyncViewEvent", so neither string can
     * be derived from the other.
     */
    public static final String SYNCVIEW_NEW_CHANGESET_NOTIFICATION_KEY = "NewChangeSetDTORefreshNotification";
    
    /**
     * Accept-queue refresh key; AcceptQueueDTORefreshEvent.TYPE is "AcceptQueueDTORefreshEvent",
     * which differs from this by the "Notification" suffix.
     */
    public static final String AcceptQueueDTO_REFRESH_NOTIFICATION_KEY = 
    	"AcceptQueueDTORefreshNotification";

    /**
     * A stream is told apart from a repository workspace only by these two lowercase strings, and
     * string comparison is case sensitive.
     */
    public static final String WorkspaceSyncDTO_WORKSPACE_TYPE_STREAM = "stream";
    
    /**
     * Has the same value, "workspace", as the WORKSPACE constant declared further down, so a plain
     * string comparison cannot tell which of the two a value came from.
     */
    public static final String WorkspaceSyncDTO_WORKSPACE_TYPE_REPOSITORY_WORKSPACE = "workspace";
    
    /**
     * Link-direction values named for related-artifact queries; outgoing and incoming are separate
     * strings with no combined value.
     */
    public static final String Related_Artifacts_Outgoing = "OUTGOING_LINKS";
    
    public static final String Related_Artifacts_Incoming = "INCOMING_LINKS";
    
    /**
     * State strings named for the new-change-set sync view notification; compare against these
     * constants rather than retyping the literals, because equality is exact.
     */
    public static final String NewChangeSetInSyncViewState_ACTIVATED = "activated";
    
    public static final String NewChangeSetInSyncViewState_RUNNING = "running";
    
    public static final String NewChangeSetInSyncViewState_DEACTIVATED = "deactived";
    
    /**
     * @deprecated ignore entries are now scoped as per {@link #IGNORE_SCOPE_RECURSIVE} or {@link #IGNORE_SCOPE_DIRECTORY}
     */
    @Deprecated
    public static final String IGNORE_SCOPE_PROJECT = "project-global";
    
    /**
     * The two current ignore scopes: the recursive one covers a directory and everything beneath
     * it, the local one only that directory, as the deprecation note on the project-global scope
     * points to.
     */
    public static final String IGNORE_SCOPE_RECURSIVE = "directory-recursive";
    
    public static final String IGNORE_SCOPE_DIRECTORY = "directory-local";
    
    /**
     * Ignore entry types: entries come from a jazzignore source or are marked unknown.
     * IGNORE_TYPE_UNKNOWN has the same value as UNKNOWN_CONFLICT.
     */
    public static final String IGNORE_TYPE_JAZZIGNORE = "jazzignore";

    public static final String IGNORE_TYPE_UNKNOWN = "unknown";
    
    // Issue Types
    
	public static final String FAIL = "fail";

	/**
	 * CONTINUE, CANCEL and NO belong to the same issue-type group as FAIL above; all are lowercase
	 * single words and must match exactly.
	 */
	public static final String CONTINUE = "continue";

	public static final String CANCEL = "cancel";	

	public static final String NO = "no";

	/**
	 * LOAD, ADD, DELETE and MOD name the kind of change an issue refers to; MOD is the short form
	 * "mod", not "modify" as used in the conflict types.
	 */
	public static final String LOAD = "load";
	
	public static final String ADD = "add";
	
	public static final String DELETE = "delete";
	
	public static final String MOD = "mod";	

	/**
	 * CONFLICT and AUTORESOLVE are issue types as well; AUTORESOLVE has the value "autoresolve",
	 * identical to AUTO_RESOLVE below, so either constant matches the same string.
	 */
	public static final String CONFLICT = "conflict";
	
	public static final String AUTORESOLVE = "autoresolve";

	/**
	 * INCIDENTAL and GAP are further issue types; each value is the lowercase constant name.
	 */
	public static final String INCIDENTAL = "incidental";	
	
	public static final String GAP = "gap";
	
	/**
	 * Missing-item and missing-parent issues use underscore-joined lowercase values, as do the
	 * collision, dependency and descendant issues that follow.
	 */
	public static final String ITEM_MISSING = "item_missing";
	
	public static final String PARENT_MISSING = "parent_missing";

	public static final String NAME_COLLISION = "name_collision";

	/**
	 * A change that depends on another change and an item that still has descendants are reported
	 * with their own values, distinct from the missing-item cases above.
	 */
	public static final String DEPENDS_ON_CHANGE = "depends_on_change";

	public static final String HAS_DESCENDANTS = "has_descendants";
	

	// Conflict Types
	
	public static final String ADD_ADD = "add_add";
	
	/**
	 * Conflict types join two change kinds (add, delete, move or modify) with an underscore. The
	 * order of the pair matters: ADD_DELETE ("add_delete") and DELETE_ADD ("delete_add") are
	 * different values.
	 */
	public static final String ADD_DELETE = "add_delete"; 
	
	public static final String DELETE_ADD = "delete_add"; 
	
	/**
	 * Delete paired with move or modify; the reverse pairs MOVE_DELETE and MODIFY_DELETE are
	 * declared separately below.
	 */
	public static final String DELETE_MOVE = "delete_move";
	
	public static final String DELETE_MODIFY = "delete_modify";
	
	/**
	 * Move-based pairs: move against move, add or delete.
	 */
	public static final String MOVE_MOVE = "move_move";
	
	public static final String MOVE_ADD = "move_add"; 	
	
	public static final String MOVE_DELETE = "move_delete"; 
	
	/**
	 * Modify-based pairs; only modify_modify and modify_delete are declared, and any other
	 * combination falls to UNKNOWN_CONFLICT.
	 */
	public static final String MODIFY_MODIFY = "modify_modify";
	
	public static final String MODIFY_DELETE = "modify_delete"; 
	
	/**
	 * The value "unknown" is shared with IGNORE_TYPE_UNKNOWN, so the group a string belongs to
	 * must come from context, not from the value itself.
	 */
	public static final String UNKNOWN_CONFLICT = "unknown";	
	
	/**
	 * Line-ending choices: follow the platform, none, or an explicit CR, LF or CRLF delimiter.
	 * NONE has the same value, "none", as PREOP_REFRESH_NONE.
	 */
	public static final String PLATFORM = "platform";

	public static final String NONE = "none";

	public static final String CR = "cr";

	public static final String LF = "lf";

	public static final String CRLF = "crlf";
	
	/**
	 * Flow-target edit actions use camelCase values ("addFlowTarget"), unlike the lowercase
	 * underscore style of the conflict types.
	 */
	public static final String ADD_FLOW_TARGET = "addFlowTarget";

	public static final String REMOVE_FLOW_TARGET = "removeFlowTarget";
	
	public static final String MODIFY_FLOW_TARGET = "modifyFlowTarget";

	/**
	 * Component edit actions; ADD_COMPONENT and REMOVE_COMPONENT are also reused unchanged as
	 * change-log entry types below.
	 */
	public static final String ADD_COMPONENT = "addComponent";
	
	public static final String REPLACE_COMPONENT = "replaceComponent";
	
	public static final String REMOVE_COMPONENT = "removeComponent";

	/**
	 * Item kind names: workspace, baseline, snapshot, component, change history, baseline set and
	 * history reference, each a single lowercase word without separators.
	 */
	public final static String WORKSPACE = "workspace";
	
	public final static String BASELINE = "baseline";
	
	public final static String SNAPSHOT = "snapshot";

	public final static String COMPONENT = "component";
	
	public final static String CHANGEHISTORY = "changehistory";
	
	public final static String BASELINESET = "baselineset";
	
	/**
	 * HISTORY_REFERENCE is the kind created through postWorkspaceFromHistoryReference, whose Parms
	 * type carries the same name.
	 */
	public final static String HISTORY_REFERENCE = "historyreference";
	
	/**
	 * An upper bound named for content threads; nothing in this interface enforces it, so any code
	 * that sizes a thread pool has to apply the limit itself.
	 */
	public final static int CONTENT_THREADS_MAX = 50;
	
	/**
	 * Change-log entry types carry the "clentry_" prefix, except for the add- and remove-component
	 * types, which reuse "addComponent" and "removeComponent" without a prefix.
	 */
	public static final String CHANGELOG_ENTRY_TYPE_ROOT = "clentry_root";
	
	public static final String CHANGELOG_ENTRY_TYPE_DIRECTION = "clentry_direction";
	
	public static final String CHANGELOG_ENTRY_TYPE_COMPONENT = "clentry_component";

	/**
	 * Aliases, not new values, so an add-component change-log entry and an add-component edit
	 * action compare equal.
	 */
	public static final String CHANGELOG_ENTRY_TYPE_ADD_COMPONENT = ADD_COMPONENT;

	public static final String CHANGELOG_ENTRY_TYPE_REMOVE_COMPONENT = REMOVE_COMPONENT;
	
	/**
	 * The changeset, baseline, versionable, work item and OSLC entry types follow the "clentry_"
	 * pattern.
	 */
	public static final String CHANGELOG_ENTRY_TYPE_CHANGESET = "clentry_changeset";
	
	public static final String CHANGELOG_ENTRY_TYPE_BASELINE = "clentry_baseline";
	
	public static final String CHANGELOG_ENTRY_TYPE_VERSIONABLE = "clentry_versionable";
	
	public static final String CHANGELOG_ENTRY_TYPE_WORKITEM = "clentry_workitem";
	
	public static final String CHANGELOG_ENTRY_TYPE_OSLC = "clentry_oslc";
	
	/**
	 * Flow directions. BOTH is the single value "incoming_outgoing", not a set of the other two,
	 * so a check for incoming-only must not test for the substring "incoming".
	 */
	public final static String FLOW_DIRECTION_INCOMING = "incoming";
	
	public final static String FLOW_DIRECTION_OUTGOING = "outgoing";
	
	public final static String FLOW_DIRECTION_BOTH = "incoming_outgoing";

	/**
	 * Pre-operation refresh choices: none or complete, with nothing in between.
	 */
	public final static String PREOP_REFRESH_NONE = "none";

	public final static String PREOP_REFRESH_COMPLETE = "complete";
	
	/**
	 * Versionable item types. The file value "file" equals FILE_LINK_TYPE, while the folder value
	 * "folder" differs from DIRECTORY_LINK_TYPE ("directory").
	 */
	public final static String FILE_VERSIONABLE_ITEM_TYPE = "file";
	
	public final static String FOLDER_VERSIONABLE_ITEM_TYPE = "folder";
	
	public final static String SYMBOLIC_LINK_VERSIONABLE_ITEM_TYPE = "symbolic_link";
	
	/**
	 * A fully qualified link type identifier, not a short code, for links between change sets and
	 * OSLC change requests.
	 */
	public static final String CHANGESET_OSLC_CM_CHANGEREQUEST_LINKTYPE_ID = "com.ibm.team.filesystem.oslc_cm.change_request.change_set";
	
	
    /**
     * Read-scope values all end in "_scope"; READSCOPE_UNKNOWN covers anything outside the seven
     * named scopes.
     */
    public static final String READSCOPE_PUBLIC              = "public_scope";
    public static final String READSCOPE_CONTRIBUTOR_DEFERRING = "contributor_deferring_scope";
    public static final String READSCOPE_PRIVATE             = "private_scope";
    public static final String READSCOPE_ARCHIVED            = "archived_scope";
    public static final String READSCOPE_PROCESS_AREA        = "process_area_scope";
    public static final String READSCOPE_TEAM_AREA_PRIVATE   = "team_area_private_scope";
    public static final String READSCOPE_ACCESS_GROUP        = "access_group_scope";
    public static final String READSCOPE_UNKNOWN             = "unknown_scope";
	
    /**
     * Project-handling choices: import existing projects, or create projects for new share roots.
     */
    public static final String IMPORT_PROJECTS = "import_projects";
    public static final String CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS = "create_projects";

    // Link types
    public static final String FILE_LINK_TYPE = "file";
    /**
     * The directory link type; FILE_LINK_TYPE above is the other link type declared here.
     */
    public static final String DIRECTORY_LINK_TYPE = "directory";
    
    /**
     * Marks whether a change-set source is a plain change set or a patch.
     */
    public static final String CHANGE_SET_SOURCE_TYPE = "changeset";
    public static final String CHANGE_SET_SOURCE_PATCH_TYPE = "patch";
    
    // Handling of the current patch
    public static final String MAKE_CURRENT_PENDING = "make_pending";
    /**
     * With MAKE_CURRENT_PENDING above, these give three ways to handle the current patch: keep it
     * pending, discard only it, or discard all patches.
     */
    public static final String DISCARD_CURRENT = "discard_current";
    public static final String DISCARD_ALL = "discard_all";
    
    // Updating the current patch
    public static final String CREATE_CURRENT_PATCH = "create_current_patch";
    /**
     * Ways to start the current patch: create it, create it and auto-resolve, or begin an
     * automatic patch.
     */
    public static final String CREATE_CURRENT_PATCH_AND_AUTO_RESOLVE = "create_current_patch_with_auto";
    public static final String INITIATE_AUTO_PATCH = "initiate_auto_patch";

    // Mark conflicts as resolved
    public static final String MARK_AS_RESOLVED = "mark_as_resolved";
    /**
     * Conflict resolution marks; AUTO_RESOLVE and the earlier AUTORESOLVE hold the same
     * "autoresolve" value.
     */
    public static final String MARK_AS_UNRESOLVED = "mark_as_unresolved";
    public static final String AUTO_RESOLVE = "autoresolve";
    public static final String RESOLVED_WITH_PROPOSED = "resolve_with_proposed";

    // Resolve
    public static final String UNDO = "undo";
    /**
     * UNDO and REPARENT are the two resolve actions declared under the Resolve heading.
     */
    public static final String REPARENT = "reparent";
    
	/**
     * Get the configured Team Repository.
     * 
     * @param monitor Progress monitor.
     * @return the result
     */
    TeamRepositoriesDTO getTeamRepositories(IProgressMonitor monitor);
    
    /**
     * Get information about the team repository.
     * 
     * @param parms The location of the repository
     * @param monitor Progress monitor.
     * @return the repository or null if the information does not exist
     */
    TeamRepositoryDTO getTeamRepository(ParmsTeamRepository parms, IProgressMonitor monitor);
    
    /**
     * Set the server credentials.
     * 
     * @param parms The credentials
     * @param monitor Progress monitor.
     * @return the result
     */
    TeamRepositoryDTO postLogin(ParmsLogin parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Clear the server credentials.
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     */
    void postLogout(ParmsLogout parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Get the CFA on Load evaluation.
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     * @return the result
     */
    @Deprecated
    LoadEvaluationDTO getLoadCFA(ParmsLoad parms, IProgressMonitor monitor) throws TeamRepositoryException;  
    
    /**
     * Validate if the CFA can be loaded.
     *
     * @param parms The options
     * @param monitor Progress monitor.
     * @return the result
     */
    LoadEvaluationDTO postValidateLoadCFA(ParmsLoad parms, IProgressMonitor monitor) throws TeamRepositoryException;      
    
    /**
     * Load the workspace or selected components
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     * @return the result
     */
    LoadResultDTO postLoadCFA(ParmsLoad parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Unload the workspace or selected components
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     * @return the result
     */
    UnLoadResultDTO postUnloadCFA(ParmsUnload parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Activate the sandbox configuration.
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     */
    void postActivate(ParmsActivate parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Deactivate the sandbox configuration.
     * 
     * @param parms The options
     * @param monitor Progress monitor.
     */
    void postDeactivate(ParmsDeactivate parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Make a workspace the default for the sandbox
     * 
     * @param parms workspace
     * @param monitor Progress monitor.
     */
    void postSetWorkspaceTarget(ParmsWorkspaceTarget parms,
			IProgressMonitor monitor)  throws TeamRepositoryException;

    /**
     * Make a component the default for the sandbox unless set at the workspace level.
     * 
     * @param parms component
     * @param monitor Progress monitor.
     */
    void postSetComponentTarget(ParmsComponentTarget parms,
			IProgressMonitor monitor)  throws TeamRepositoryException;

    /**
     * Share selected components into workspace folder
     * 
     * @param monitorParam Progress monitor
     */
	ShareResultDTO postShare(ParmsShare parms, IProgressMonitor monitorParam) throws TeamRepositoryException;

    /**
     * Refresh the sync view 
     * 
     * @param monitor Progress monitor
     */
	SyncViewDTO getRefreshSyncView(IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Join the sync view for remote notifications
     * 
     * @param monitor Progress monitor
     */
	SyncViewDTO getJoinSyncView(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Get the sync view.
	 * 
	 * @param monitor Progress monitor
	 */
	SyncViewDTO getSyncView(IProgressMonitor monitor) throws TeamRepositoryException;
	
    /**
     * Returns the locked paths in the workspace, and also the locks that are associated with pending changes
     * 
     * @return the locked resources
     */
	LockedResourcesDTO getLockedResources(IProgressMonitor monitor);

	/**
	 * Locking, unlocking and lock transfer each take their own Parms type. Lock and transfer both
	 * return LockResourcesResultDTO, so one handler can process either outcome.
	 */
	LockResourcesResultDTO postLockResources(ParmsLockResources parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	UnlockResourcesResultDTO postUnlockResources(ParmsUnlockResources parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	LockResourcesResultDTO postTransferLockResources(ParmsTransferLockResources parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
    /**
     * Returns the workspaces that are out of sync
     * 
     * @return the out of sync workspaces
     */
	OutOfSyncWorkspacesDTO getOutOfSyncWorkspaces(IProgressMonitor monitor);

	/**
	 * The get and post forms take the same ParmsVerifyInSync and return the same
	 * VerifyInSyncResultDTO; postGetVerifyInSync is the post-method counterpart of this read.
	 */
	VerifyInSyncResultDTO getVerifyInSync(ParmsVerifyInSync parms, IProgressMonitor monitor) throws TeamRepositoryException;

	VerifyInSyncResultDTO postGetVerifyInSync(ParmsVerifyInSync parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns one BaselineSyncDTO for the change sets described by the Parms, and may throw
	 * TeamRepositoryException.
	 */
	BaselineSyncDTO getChangeSetsBaseline(ParmsChangeSetsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Takes no progress monitor and declares no checked exception, unlike most reads in this
	 * interface.
	 */
	DescriptionSyncDTO getSyncDescription(ParmsSyncDescription parms);

	/**
	 * The sync status needs only a monitor; no request Parms are passed.
	 */
	SyncStatusDTO getSyncStatus(IProgressMonitor monitor);

	/**
	 * Like getSyncDescription, it takes no monitor and declares no checked exception.
	 */
	SameOccurrencesSyncDTO getSyncSameOccurrences(ParmsSyncSameOccurrences parms);

	/**
	 * Reading ignore patterns takes a location list, while adding and removing them below take a
	 * rule list, so the two directions use different request types.
	 */
	IgnoreRulesDTO getIgnorePatterns(ParmsIgnoreLocationList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	IgnoreRulesDTO postGetIgnorePatterns(ParmsIgnoreLocationList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Both the add and the remove call return nothing; any outcome other than success is reported
	 * through TeamRepositoryException.
	 */
	void postAddIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	void postRemoveIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Get and post forms of the ignored-resources query share ParmsGetIgnoredResourcesPaths and
	 * IgnoredResourcesDTO.
	 */
	IgnoredResourcesDTO getIgnoredResources(ParmsGetIgnoredResourcesPaths parms, IProgressMonitor monitor) throws TeamRepositoryException;

	IgnoredResourcesDTO postGetIgnoredResources(ParmsGetIgnoredResourcesPaths parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Sandbox path lookups also come as a get/post pair with matching Parms and result types.
	 */
	SandboxPathsResultDTO getSandboxPaths(ParmsSandboxPaths parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	SandboxPathsResultDTO postGetSandboxPaths(ParmsSandboxPaths parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Load rules are offered only as a get; no post-get counterpart is declared.
	 */
	SandboxLoadRulesResultDTO getSandboxLoadRules(ParmsSandboxLoadRules parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Deprecated in favour of postFetchResourceProperties, which takes the same
	 * ParmsResourceProperties and returns the same ResourcesDTO.
	 */
	@Deprecated
	ResourcesDTO getResourceProperties(ParmsResourceProperties parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	ResourcesDTO postFetchResourceProperties(ParmsResourceProperties parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns an array of link types rather than a wrapper DTO.
	 */
	FileLinkTypeDTO[] getLinkTypes(ParmsGetLinkTypes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Related-artifact reads form a get/post pair over ParmsGetRelatedArtifacts that return arrays
	 * of RelatedArtifactsDTO.
	 */
	RelatedArtifactsDTO[] getRelatedArtifacts(ParmsGetRelatedArtifacts parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	RelatedArtifactsDTO[] postGetRelatedArtifacts(ParmsGetRelatedArtifacts parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Global configuration dialog reads return OslcDialog_DTO arrays from the calm foundation
	 * package, in get and post forms.
	 */
	OslcDialog_DTO[] getGlobalConfigurationDialogs(ParmsGlobalConfigurationDialog parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	OslcDialog_DTO[] postGetGlobalConfigurationDialogs(ParmsGlobalConfigurationDialog parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Extended properties are read with the same ParmsResourceProperties as plain resource
	 * properties, but return arrays of CustomAttributesDTO.
	 */
	CustomAttributesDTO[] getExtendedProperties(ParmsResourceProperties parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	CustomAttributesDTO[] postGetExtendedProperties(ParmsResourceProperties parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Writing plain and extended properties both take ParmsResourcePropertyUpdates and return
	 * ResourcePropertyChangeResultDTO, so their results can be handled alike.
	 */
	ResourcePropertyChangeResultDTO postResourceProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	ResourcePropertyChangeResultDTO postExtendedProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Deleting folders in the workspace returns a result DTO rather than void, so callers can
	 * inspect its outcome.
	 */
	DeleteFoldersInWorkspaceResultDTO postDeleteFoldersInWorkspace( ParmsDeleteFoldersInWorkspace parms,
			IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Moving folders and moving versionables take different Parms types but share
	 * MoveFoldersInWorkspaceResultDTO.
	 */
	MoveFoldersInWorkspaceResultDTO postMoveFoldersInWorkspace(ParmsMoveFoldersInWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	MoveFoldersInWorkspaceResultDTO postMoveVersionablesInWorkspace(ParmsMoveVersionablesInWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Check-in and its undo take separate Parms types and return separate result DTOs.
	 */
	CheckInResultDTO postCheckInChanges(ParmsCheckInChanges parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	UndoCheckedInChangesResultDTO postUndoCheckedInChanges(ParmsUndoCheckedInChanges parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Undoing merges and undoing local changes are two distinct operations, each with its own
	 * Parms and result type.
	 */
	UndoMergesResultDTO postUndoMerges(ParmsUndoMerges parms, IProgressMonitor monitor) throws TeamRepositoryException;

	UndoLocalChangesResultDTO postUndoLocalChanges(ParmsUndoLocalChanges parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Deliver and workspace update each return a dedicated result DTO.
	 */
	DeliverResultDTO postDeliver(ParmsDeliver parms, IProgressMonitor monitor) throws TeamRepositoryException;

	WorkspaceUpdateResultDTO postWorkspaceUpdate(ParmsWorkspaceUpdate parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * All three resolve-with-proposed methods take ParmsResolveWithProposed. This one returns a
	 * result DTO, while the get and postGet forms below return an evaluation DTO instead.
	 */
	ResolveWithProposedResultDTO postResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The evaluation form; postGetResolveWithProposed is its post counterpart with the same Parms
	 * and return types.
	 */
	ResolveWithProposedEvaluationDTO getResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	ResolveWithProposedEvaluationDTO postGetResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Resolve-as-merged and auto-resolve return their own result DTOs.
	 */
	ResolveAsMergedResultDTO postResolveAsMerged(ParmsResolveAsMerged parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	ResolveAutoMergeResultDTO postAutoResolve(ParmsAutoMerge parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Suspend, resume and discard each return a dedicated result DTO.
	 */
	SuspendResultDTO postSuspendChangeSets(ParmsSuspendChangeSets parms,
			IProgressMonitor monitor) throws TeamRepositoryException;

	ResumeResultDTO postResumeChangeSets(ParmsResumeChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	DiscardResultDTO postDiscardChangeSets(ParmsDiscardChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Combining a delete and an add, and removing suspended change sets, return nothing; failures
	 * surface only as TeamRepositoryException.
	 */
	void postCombineDeleteAdd(ParmsCombineDeleteAdd parms, IProgressMonitor monitor) throws TeamRepositoryException;

	void postRemoveSuspendedChangeSets(ParmsRemoveSuspendedChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Moving resources, setting the current change set and setting a change-set comment are all
     * void calls.
     */
    void postMoveResources(ParmsMoveResources parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Creating a change set returns a CreateResultDTO, the only change-set creation result exposed
     * here.
     */
    CreateResultDTO postCreateChangeSet(ParmsCreateChangeSet parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postSetCurrentChangeSet(ParmsSetCurrentChangeSet parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postSetChangeSetComment(ParmsSetChangeSetComment parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Relocating changes returns nothing; completing change sets below returns a result DTO.
     */
    void postRelocateChanges(ParmsRelocateChanges parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    CompleteChangeSetsResultDTO postCompleteChangeSets(ParmsCompleteChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Creating baselines returns a result DTO, while updating a baseline is void.
     */
    CreateBaselineResultDTO postCreateBaselines(ParmsCreateBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    void postUpdateBaseline(ParmsUpdateBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Creating a baseline set returns a result DTO, while updating and removing one are void.
     */
    CreateBaselineSetResultDTO postCreateBaselineSet(ParmsCreateBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    void postUpdateBaselineSet(ParmsUpdateBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postRemoveBaselineSet(ParmsRemoveBaselineSet parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Despite the get prefix, recomputing local changes returns nothing. The get and post forms
     * take the same ParmsRecomputeLocalChanges.
     */
    void getRecomputeLocalChanges(ParmsRecomputeLocalChanges parms,
			IProgressMonitor monitor)  throws TeamRepositoryException;
    
    void postGetRecomputeLocalChanges(ParmsRecomputeLocalChanges parms,
			IProgressMonitor monitor)  throws TeamRepositoryException;

    /**
     * Workspace details come as a get/post pair returning GetWorkspaceDetailsResultDTO.
     */
    GetWorkspaceDetailsResultDTO getWorkspaceDetails(ParmsGetWorkspaceDetails parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    GetWorkspaceDetailsResultDTO postGetWorkspaceDetails(ParmsGetWorkspaceDetails parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns an array of baselines, unlike postBaselineHierarchy further down, which returns a
     * single BaselineDTO.
     */
    BaselineDTO[] postGetBaselineSetHierarchyResult(ParmsGetBaselineSetHierarchyResult parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Validating a sandbox returns a MetadataValidationResultDTO from the corruption package.
     */
    MetadataValidationResultDTO postValidateSandbox(ParmsPostValidateSandbox parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Creating a workspace directly and creating one from a history reference both return
     * WorkspaceDetailsDTO.
     */
    WorkspaceDetailsDTO postWorkspace(ParmsPostWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    WorkspaceDetailsDTO postWorkspaceFromHistoryReference(ParmsPostWorkspaceFromHistoryReference parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Putting a workspace returns PutWorkspaceResultDTO, while deleting a workspace and putting a
     * component are void.
     */
    PutWorkspaceResultDTO postPutWorkspace(ParmsPutWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postDeleteWorkspace( ParmsDeleteWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postPutComponent( ParmsPutComponent parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Change-set reads are a get/post pair returning arrays of ChangeSetSyncDTO.
	 */
	ChangeSetSyncDTO[] getChangeSets(ParmsGetChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;

	ChangeSetSyncDTO[] postGetChangeSets(ParmsGetChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * The only method here that also declares IOException, so callers must catch it alongside
	 * TeamRepositoryException.
	 */
	SubComponentInfoDTO getSubComponentInfo(ParmsGetSubComponentInfo parms, IProgressMonitor monitor) throws TeamRepositoryException, IOException;

	/**
	 * Returns a String rather than a DTO; postOpenCE and getInputNameCE below also return plain
	 * Strings.
	 */
	String postCompareCE(ParmsCompareCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The entry form and the string form take the same ParmsChangeLogCE; one returns a
	 * ChangeLogEntryDTO and the other a String.
	 */
	ChangeLogEntryDTO getChangeLogCE(ParmsChangeLogCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

	String getChangeLogString(ParmsChangeLogCE parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Opening returns a String and deallocating is void; each takes its own Parms type.
	 */
	String postOpenCE(ParmsOpenCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

	void postDeallocateCE(ParmsDeallocateCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

	String getInputNameCE(ParmsInputNameCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * The CE reads return, in turn, a CESyncDTO, a CEComponentSyncDTO, a CEBaselineSyncDTO, one
     * ChangeSetSyncDTO, or an array of them for all structural changes.
     */
    CESyncDTO getComponentsCE(ParmsGetComponentsCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

    CEComponentSyncDTO getChangedComponentCE(ParmsGetChangedComponentCE parms, IProgressMonitor monitor) throws TeamRepositoryException;

    CEBaselineSyncDTO getBaselineChangesCE(ParmsGetBaselineChangesCE parms,IProgressMonitor monitor) throws TeamRepositoryException;

    ChangeSetSyncDTO getStructuralChangesCE(ParmsGetStructuralChangesCE parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    ChangeSetSyncDTO[] getAllStructuralChangesCE(ParmsGetAllStructuralChangesCE parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Loading individual files returns a LoadFileOperationResultDTO, separate from the load result
     * of postLoadCFA.
     */
    LoadFileOperationResultDTO postLoadFiles(ParmsLoadFiles parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Patch handling: list the pending patches, accept as a patch, merge a patch, or remove one,
     * each with its own Parms type.
     */
    PendingPatchesDTO getPendingPatches(ParmsPendingPatches parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    AcceptAsPatchDTO postAcceptAsPatch(ParmsAcceptAsPatch parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    MergePatchDTO postMergePatch(ParmsMergePatch parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    void postRemovePatch(ParmsRemovePatch parms, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Registering a corruption listener returns nothing, and rebuilding the copy file area returns
     * a RebuildCopyFileAreaDTO.
     */
    void postCorruptionListener(ParmsCorruptionListener parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    RebuildCopyFileAreaDTO postRebuildCopyFileArea(ParmsRebuildSandbox parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The check-in policy, sync view filters and content transfer settings each come as a get/post
	 * pair with no monitor and no checked exception.
	 */
	CheckinPolicyDTO getCheckinPolicy();

	void postCheckinPolicy(ParmsCheckinPolicy parms);

	SyncViewFiltersDTO getSyncViewFilters();

	void postSyncViewFilters(ParmsSyncViewFilters parms);

	/**
	 * Unlike the setting pairs around it, the change summary takes a monitor and may throw
	 * TeamRepositoryException.
	 */
	ChangeSummaryDTO getChangeSummary(ParmsChangeSummary parms, IProgressMonitor monitor) throws TeamRepositoryException;

	ContentTransferDTO getContentTransfer();

	void postContentTransfer(ParmsContentTransfer parms);

	/**
	 * Baseline reads form a get/post pair over ParmsGetBaselines, while baseline sets are read
	 * through ParmsWorkspace only.
	 */
	GetBaselinesDTO getBaselines(ParmsGetBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException;

	GetBaselinesDTO postGetBaselines(ParmsGetBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException;

	GetBaselineSetsDTO getBaselineSets(ParmsWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Registration can fail with SandboxRegistrationException in addition to
	 * TeamRepositoryException. Deregistration takes the same ParmsSandboxes type.
	 */
	SandboxDTO[] postRegisterSandboxes(ParmsSandboxes parms, IProgressMonitor monitor) throws SandboxRegistrationException, TeamRepositoryException;

	void postDeregisterSandbox(ParmsSandboxes parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * The registered-sandboxes, listening and share methods throw FileSystemException rather than
	 * TeamRepositoryException.
	 */
	SandboxDTO[] getRegisteredSandboxes(ParmsRegisteredSandboxes parms, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * Listening enablement is a boolean read paired with a post that takes ParmsSandboxListening.
	 */
	boolean getSandboxListeningEnablement(IProgressMonitor monitor) throws FileSystemException;

	void postSandboxListeningEnablement(ParmsSandboxListening parms, IProgressMonitor monitor) throws FileSystemException;

	ShareDTO[] getShares(ParmsGetShares parms, IProgressMonitor monitor) throws FileSystemException;

	/**
	 * The get returns an array of MagicDTO and the post takes a ParmsMagicList, so reading and
	 * writing use different shapes.
	 */
	MagicDTO[] getMagic(IProgressMonitor monitor) throws TeamRepositoryException;

	void postMagic(ParmsMagicList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Takes no arguments and declares no checked exception.
	 */
	String getDefaultFileEncoding();

	/**
	 * Shareable lookups are a get/post pair over ParmsFindShareablesList.
	 */
	FindShareablesDTO getFindShareables(ParmsFindShareablesList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	FindShareablesDTO postGetFindShareables(ParmsFindShareablesList parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Adding and removing change requests each return their own DTO.
	 */
	AddChangeRequestDTO postAddChangeRequest(ParmsPostAddChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException;

	RemoveChangeRequestDTO postRemoveChangeRequest(ParmsPostRemoveChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * The project picker and all three change-request info reads return arrays of
	 * AssociateChangeRequestInfoDTO; the last three share ParmsAssociateChangeRequestInfo.
	 */
	AssociateChangeRequestInfoDTO[] getProjectPickerInfo(ParmsProjectPickerInfo parms, IProgressMonitor monitor) throws TeamRepositoryException;

	AssociateChangeRequestInfoDTO[] getAllAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	AssociateChangeRequestInfoDTO[] getAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	AssociateChangeRequestInfoDTO[] postGetAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Setting permissions and deleting content are void calls.
	 */
	void postSetVersionablePermissions(ParmsSetVersionablePermissionsRequest parms,	IProgressMonitor monitor) throws TeamRepositoryException;
	
	void postDeleteContent(ParmsDeleteContent parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Reads the accept queue; the operations that follow create, abort, update and complete the
	 * current patch, or process, reorder, add to and remove from the queue.
	 */
	AcceptQueueDTO getAcceptQueue(ParmsGetAcceptQueue parms, IProgressMonitor monitor) throws TeamRepositoryException;	
	
	/**
	 * Creating and updating the current patch both return UpdateCurrentPatchResultDTO, while abort
	 * and complete have their own result types.
	 */
	UpdateCurrentPatchResultDTO postCreateCurrentPatch(ParmsCreateCurrentPatch parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	AbortCurrentPatchResultDTO postAbortCurrentPatch(ParmsAbortCurrentPatch parms, IProgressMonitor monitor) throws TeamRepositoryException;

	UpdateCurrentPatchResultDTO postUpdateCurrentPatch(ParmsUpdateCurrentPatch parms, IProgressMonitor monitor) throws TeamRepositoryException;

	CompleteCurrentPatchResultDTO postCompleteCurrentPatch(ParmsCompleteCurrentPatch parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Processing the queue returns a result DTO; reordering, adding and removing are void.
	 */
	ProcessAcceptQueueResultDTO postProcessAcceptQueue(ParmsProcessAcceptQueue parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	void postReorderAcceptQueue(ParmsReorderAcceptQueue parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	void postAddToAcceptQueue(ParmsAddToAcceptQueue parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	void postRemoveFromAcceptQueue(ParmsRemoveFromAcceptQueue parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	  
	/**
	 * Reading workspace attributes takes ParmsWorkspace, while writing them takes
	 * ParmsWorkspaceCustomAttributes.
	 */
	WorkspaceCustomAttributesDTO getWorkspaceCustomAttributes(ParmsWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
    void postWorkspaceCustomAttributes(ParmsWorkspaceCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
	/**
	 * Baseline attributes are read by get or post and written by a void post, all with
	 * ParmsBaselineCustomAttributes.
	 */
	BaselineCustomAttributesDTO getBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;

	BaselineCustomAttributesDTO postGetBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;

    void postSetBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Reading baseline-set attributes returns the same BaselineCustomAttributesDTO type used for
	 * baselines, but writing them takes ParmsBaselineSetCustomAttributes.
	 */
	BaselineCustomAttributesDTO getBaselineSetCustomAttributes(ParmsBaselineSetGetCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
    void postSetBaselineSetCustomAttributes(ParmsBaselineSetCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Component attributes follow the same get, post-get and void-set pattern, all with
	 * ParmsComponentCustomAttributes.
	 */
	ComponentCustomAttributesDTO getComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	ComponentCustomAttributesDTO postGetComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
    void postSetComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Returns a guessed repository URI as a plain String.
	 */
	String getGuessRepositoryURI(ParmsGuessRepositoryURI parms, IProgressMonitor monitor) throws TeamRepositoryException ;
	
	/**
	 * Returns a single BaselineDTO, whereas postGetBaselineSetHierarchyResult returns an array.
	 */
	BaselineDTO postBaselineHierarchy(ParmsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException ;
	
    /**
     * Both local-conflict methods take ParmsResolveLocalConflicts; the as-merged one is void,
     * while auto-resolve returns a result DTO.
     */
    void postResolveLocalConflictsAsMerged(ParmsResolveLocalConflicts parms, IProgressMonitor monitor) throws TeamRepositoryException ;

	AutoResolveLocalConflictsResultDTO postAutoResolveLocalConflicts(ParmsResolveLocalConflicts parms, IProgressMonitor monitor) throws TeamRepositoryException ;

	/**
	 * Setting the workspace sandbox subfolder and associating a baseline set with a release return
	 * nothing.
	 */
	void postWorkspaceSandboxSubfolder(ParmsWorkspaceSandboxSubfolder parms, IProgressMonitor monitor) throws TeamRepositoryException;

	void postAssociateBaselineSetWithRelease(ParmsBaselineSetRelease parms, IProgressMonitor monitor) throws TeamRepositoryException;
	
    /**
     * Change-set attributes use one Parms type for both writing (void) and reading (returns
     * ChangeSetCustomAttributesDTO).
     */
    void postSetChangeSetCustomAttributes(ParmsChangeSetCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;
    
    ChangeSetCustomAttributesDTO postGetChangeSetCustomAttributes(ParmsChangeSetCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException;

    
    
    
    /**
     * Carries no instance data. Only the static TYPE identifies the event.
     */
    public static class SyncViewDTORefreshEvent implements IParameterWrapper {
    	
    	public static String TYPE = "SyncViewDTORefresh";
    	
    }
    
    /**
     * All fields are public Strings with no constructor logic, so whoever sends the event fills
     * them directly, and any field left unset stays null.
     */
    public static class NewChangeSetInSyncViewEvent implements IParameterWrapper {
    	
    	public static String TYPE = "NewChangeSetInSyncViewEvent";
    	
    	/**
    	 * A free-form String; the NewChangeSetInSyncViewState_ constants above are named for its
    	 * values.
    	 */
    	public String state;
    	
    	/**
    	 * The change set, workspace and component are identified by String ids, not by UUID
    	 * objects.
    	 */
    	public String changeSetId;
    	
    	public String workspaceId;
    	
    	public String componentId;
    	
    }    
    
    /**
     * The changeRoots field lists the roots whose ignored resources changed.
     */
    public static class IgnoredResourcesDTORefreshEvent implements IParameterWrapper {
       	
     	public static String TYPE = "IgnoredResourcesDTORefresh";

     	/**
     	 * Null after the no-argument constructor, and an empty array when the varargs constructor
     	 * is called with no roots.
     	 */
     	public String[] changeRoots;
    	
       	/**
       	 * Leaves changeRoots null, so readers must handle that case separately from an empty
       	 * array.
       	 */
       	public IgnoredResourcesDTORefreshEvent() {
    	}
       	
       	/**
       	 * Java varargs: when a caller passes an existing array, that same array is stored, and
       	 * later changes to it show through this event.
       	 */
       	public IgnoredResourcesDTORefreshEvent(String... roots) {
       		changeRoots = roots;
       	}
     	
    }
    
    /**
     * Like the sync view event, this one has no fields beyond the static TYPE.
     */
    public static class LockedResourcesDTORefreshEvent implements IParameterWrapper {

    	public static String TYPE = "LockedResourcesDTORefresh";
    	
    }
    
    /**
     * Carries no data besides its TYPE.
     */
    public static class OutOfSyncWorkspacesDTORefreshEvent implements IParameterWrapper {
    	
    	public static String TYPE = "OutOfSyncWorkspacesDTORefresh";
    	
    }
    
    /**
     * Reports the state of one sandbox's copy file area through a path and two flags.
     */
    public static class RestCorruptCopyFileAreaEvent implements IParameterWrapper {
    	
    	public static String TYPE = "CorruptCFAEvent";
    	/**
    	 * The two flags are independent, so an area can be reported as corrupt, as needing
    	 * migration, as both, or as neither.
    	 */
    	public String sandboxPath;
    	public boolean isCorrupt;
    	public boolean needsMigration;
    	
    	/**
    	 * The no-argument form leaves sandboxPath null and both flags false.
    	 */
    	public RestCorruptCopyFileAreaEvent() {
    	}
    	
    	public RestCorruptCopyFileAreaEvent(String sandboxPath, boolean isCorrupt, boolean needsMigration) {
    		this.sandboxPath = sandboxPath;
    		this.isCorrupt = isCorrupt;
    		this.needsMigration = needsMigration;
    	}
    	
    }
    
    /**
     * Built from a context handle and two UUID collections, which are turned into String ids so
     * that the event holds only Strings and arrays.
     */
    public static class AcceptQueueDTORefreshEvent implements IParameterWrapper {

    	/**
    	 * Leaves workspaceId and both arrays null.
    	 */
    	public AcceptQueueDTORefreshEvent() {
    	}
    	
    	/**
    	 * Each collection is copied into a String array sized to its current size and filled in
    	 * iteration order. For example, two current UUIDs and one pending UUID give arrays of
    	 * length 2 and 1.
    	 */
    	public AcceptQueueDTORefreshEvent(IContextHandle contextHandle, 
    									Collection<UUID> currentPortChanges, 
    									Collection<UUID> pendingPortChanges) {
    		// Reads contextHandle.getItemId() directly, so a null contextHandle throws
    		// NullPointerException before any array is built.
    		workspaceId = contextHandle.getItemId().getUuidValue();
    		componentIdsWithCurrentPatchChanges = new String[currentPortChanges.size()];
    		// The shared index writes slot 0, then 1, and so on, as the loop walks the collection.
    		int i = 0;
    		for (UUID uuid : currentPortChanges) {
    			componentIdsWithCurrentPatchChanges[i++] = uuid.getUuidValue();
    		}
    		// Resets the index before the second array is filled. Without it, after two current
    		// UUIDs the first pending UUID would go to slot 2 of a length-1 array and throw
    		// ArrayIndexOutOfBoundsException.
    		i = 0;
    		componentIdsWithAcceptQueueChanges = new String[pendingPortChanges.size()];
    		for (UUID uuid : pendingPortChanges) {
    			componentIdsWithAcceptQueueChanges[i++] = uuid.getUuidValue();
    		}
    	}
    	
    	/**
    	 * Declared after the constructors; as a static field, TYPE is set when the class is
    	 * initialized, not per instance.
    	 */
    	public static String TYPE = "AcceptQueueDTORefreshEvent";

    	public String workspaceId;
    	/**
    	 * Component ids with changes in the current patch, and component ids with changes in the
    	 * accept queue; an empty input collection gives a zero-length array, not null.
    	 */
    	public String[] componentIdsWithCurrentPatchChanges;
    	public String[] componentIdsWithAcceptQueueChanges;
    	
    }
    
}
