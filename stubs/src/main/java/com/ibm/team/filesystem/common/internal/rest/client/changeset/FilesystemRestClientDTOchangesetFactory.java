// Stand-in for the file system common library: factory of the REST data types of rest.client.changeset, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CurrentPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import java.util.ArrayList;
import java.util.List;

/**
 * In this stub the factory is a plain class whose eINSTANCE is made with new, and each create
 * method only constructs a plain Java object, unlike the EMF-generated library factory, whose
 * create methods return EMF model objects.
 */
public class FilesystemRestClientDTOchangesetFactory {
	public static final FilesystemRestClientDTOchangesetFactory eINSTANCE = new FilesystemRestClientDTOchangesetFactory();

	public BackupInShedDTO createBackupInShedDTO() { return new BackupInShedDTOImpl(); }
	public CheckInResultDTO createCheckInResultDTO() { return new CheckInResultDTOImpl(); }
	public DeliverResultDTO createDeliverResultDTO() { return new DeliverResultDTOImpl(); }
	public DeliveryRequiresHistoryReorderingDTO createDeliveryRequiresHistoryReorderingDTO() { return new DeliveryRequiresHistoryReorderingDTOImpl(); }
	public DiscardResultDTO createDiscardResultDTO() { return new DiscardResultDTOImpl(); }
	public GapChangeSetsDTO createGapChangeSetsDTO() { return new GapChangeSetsDTOImpl(); }
	public ProblemChangeSetsDTO createProblemChangeSetsDTO() { return new ProblemChangeSetsDTOImpl(); }
	public ResumeResultDTO createResumeResultDTO() { return new ResumeResultDTOImpl(); }
	public StaleDataDTO createStaleDataDTO() { return new StaleDataDTOImpl(); }
	public StructuredBaselineUpdateReportDTO createStructuredBaselineUpdateReportDTO() { return new StructuredBaselineUpdateReportDTOImpl(); }
	public StructuredComponentUpdateReportDTO createStructuredComponentUpdateReportDTO() { return new StructuredComponentUpdateReportDTOImpl(); }
	public StructuredUpdateReportDTO createStructuredUpdateReportDTO() { return new StructuredUpdateReportDTOImpl(); }
	public SuspendResultDTO createSuspendResultDTO() { return new SuspendResultDTOImpl(); }
	public UndoCheckedInChangesResultDTO createUndoCheckedInChangesResultDTO() { return new UndoCheckedInChangesResultDTOImpl(); }
	public UndoLocalChangesResultDTO createUndoLocalChangesResultDTO() { return new UndoLocalChangesResultDTOImpl(); }
	public UndoMergesResultDTO createUndoMergesResultDTO() { return new UndoMergesResultDTOImpl(); }
	public WorkspaceComponentOperationsDTO createWorkspaceComponentOperationsDTO() { return new WorkspaceComponentOperationsDTOImpl(); }
	public WorkspaceUpdateResultDTO createWorkspaceUpdateResultDTO() { return new WorkspaceUpdateResultDTOImpl(); }

	/**
	 * Every setter in these Impl classes only assigns its field, unlike the library's
	 * EMF-generated classes, whose setters also send a change notification to any attached
	 * adapters.
	 */
	static class BackupInShedDTOImpl implements BackupInShedDTO {
		private ShareableDTO shareable;
		private String shedLocation;

		public ShareableDTO getShareable() { return shareable; }
		public void setShareable(ShareableDTO value) { shareable = value; }
		public String getShedLocation() { return shedLocation; }
		public void setShedLocation(String value) { shedLocation = value; }
	}

	static class CheckInResultDTOImpl implements CheckInResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		/**
		 * Every list getter in these Impl classes returns the same java.util.ArrayList, made when
		 * the object is built, unlike the library's EMF-generated getters, which create an EList
		 * on first access.
		 */
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<String> changeSetsCommitted = new ArrayList<>();
		private boolean cancelled;

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<String> getChangeSetsCommitted() { return changeSetsCommitted; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class DeliverResultDTOImpl implements DeliverResultDTO {
		private boolean cancelled;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<ComponentSyncDTO> componentsWithConflictingTargets = new ArrayList<>();
		private final List<ComponentSyncDTO> componentsWithMultipleParticipants = new ArrayList<>();
		private final List<StructuredUpdateReportDTO> structuredResult = new ArrayList<>();
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private boolean flowToNonDefaultTarget;
		private boolean componentsToFlow;
		private final List<WorkspaceComponentOperationsDTO> componentOperations = new ArrayList<>();
		private final List<String> componentsWithIncomingReplace = new ArrayList<>();
		private final List<StreamLockReportDTO> locksToRelease = new ArrayList<>();
		private final List<StreamLockReportDTO> locksWereHeld = new ArrayList<>();
		private final List<DeliveryRequiresHistoryReorderingDTO> deliveryRequiresHistoryReordering = new ArrayList<>();

		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<ComponentSyncDTO> getComponentsWithConflictingTargets() { return componentsWithConflictingTargets; }
		public List<ComponentSyncDTO> getComponentsWithMultipleParticipants() { return componentsWithMultipleParticipants; }
		public List<StructuredUpdateReportDTO> getStructuredResult() { return structuredResult; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public boolean isFlowToNonDefaultTarget() { return flowToNonDefaultTarget; }
		public void setFlowToNonDefaultTarget(boolean value) { flowToNonDefaultTarget = value; }
		public boolean isComponentsToFlow() { return componentsToFlow; }
		public void setComponentsToFlow(boolean value) { componentsToFlow = value; }
		public List<WorkspaceComponentOperationsDTO> getComponentOperations() { return componentOperations; }
		public List<String> getComponentsWithIncomingReplace() { return componentsWithIncomingReplace; }
		public List<StreamLockReportDTO> getLocksToRelease() { return locksToRelease; }
		public List<StreamLockReportDTO> getLocksWereHeld() { return locksWereHeld; }
		public List<DeliveryRequiresHistoryReorderingDTO> getDeliveryRequiresHistoryReordering() { return deliveryRequiresHistoryReordering; }
	}

	static class DeliveryRequiresHistoryReorderingDTOImpl implements DeliveryRequiresHistoryReorderingDTO {
		private String componentItemId;
		private String targetWorkspaceItemId;
		private String workspaceItemId;

		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getTargetWorkspaceItemId() { return targetWorkspaceItemId; }
		public void setTargetWorkspaceItemId(String value) { targetWorkspaceItemId = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class DiscardResultDTOImpl implements DiscardResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<StreamLockReportDTO> locksToRelease = new ArrayList<>();
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<StreamLockReportDTO> getLocksToRelease() { return locksToRelease; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class GapChangeSetsDTOImpl implements GapChangeSetsDTO {
		private String repositoryId;
		private final List<String> changeSetItemIds = new ArrayList<>();
		private boolean handlingSuspended;
		private String repositoryURL;
		private String workspaceItemId;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public List<String> getChangeSetItemIds() { return changeSetItemIds; }
		public boolean isHandlingSuspended() { return handlingSuspended; }
		public void setHandlingSuspended(boolean value) { handlingSuspended = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class ProblemChangeSetsDTOImpl implements ProblemChangeSetsDTO {
		private String repositoryId;
		private final List<String> changeSetItemIds = new ArrayList<>();
		private String repositoryURL;
		private String workspaceItemId;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public List<String> getChangeSetItemIds() { return changeSetItemIds; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class ResumeResultDTOImpl implements ResumeResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<ProblemChangeSetsDTO> activeChangeSetsOverlap = new ArrayList<>();
		private final List<GapChangeSetsDTO> gap = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> changeSetsBlockedByPortInProgress = new ArrayList<>();
		private final List<StreamLockReportDTO> locksWereHeld = new ArrayList<>();
		private final List<StreamLockReportDTO> locksToAcquire = new ArrayList<>();
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsOverlap() { return activeChangeSetsOverlap; }
		public List<GapChangeSetsDTO> getGap() { return gap; }
		public List<ProblemChangeSetsDTO> getChangeSetsBlockedByPortInProgress() { return changeSetsBlockedByPortInProgress; }
		public List<StreamLockReportDTO> getLocksWereHeld() { return locksWereHeld; }
		public List<StreamLockReportDTO> getLocksToAcquire() { return locksToAcquire; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class StaleDataDTOImpl implements StaleDataDTO {
		private String repositoryId;
		private String sourceRepositoryId;
		private String repositoryURL;
		private String sourceRepositoryURL;
		private String sourceWorkspaceItemId;
		private String workspaceItemId;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public String getSourceRepositoryId() { return sourceRepositoryId; }
		public void setSourceRepositoryId(String value) { sourceRepositoryId = value; }
		public String getRepositoryURL() { return repositoryURL; }
		public void setRepositoryURL(String value) { repositoryURL = value; }
		public String getSourceRepositoryURL() { return sourceRepositoryURL; }
		public void setSourceRepositoryURL(String value) { sourceRepositoryURL = value; }
		public String getSourceWorkspaceItemId() { return sourceWorkspaceItemId; }
		public void setSourceWorkspaceItemId(String value) { sourceWorkspaceItemId = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
	}

	static class StructuredBaselineUpdateReportDTOImpl implements StructuredBaselineUpdateReportDTO {
		private int baselineId;
		private String baselineItemId;
		private String baselineName;

		public int getBaselineId() { return baselineId; }
		public void setBaselineId(int value) { baselineId = value; }
		public String getBaselineItemId() { return baselineItemId; }
		public void setBaselineItemId(String value) { baselineItemId = value; }
		public String getBaselineName() { return baselineName; }
		public void setBaselineName(String value) { baselineName = value; }
	}

	static class StructuredComponentUpdateReportDTOImpl implements StructuredComponentUpdateReportDTO {
		private final List<String> changeSetItemIds = new ArrayList<>();
		private final List<StructuredBaselineUpdateReportDTO> baselines = new ArrayList<>();
		private final List<String> conflictedItemIds = new ArrayList<>();
		private CurrentPatchDTO currentPatch;
		private String componentItemId;
		private String componentName;

		public List<String> getChangeSetItemIds() { return changeSetItemIds; }
		public List<StructuredBaselineUpdateReportDTO> getBaselines() { return baselines; }
		public List<String> getConflictedItemIds() { return conflictedItemIds; }
		public CurrentPatchDTO getCurrentPatch() { return currentPatch; }
		public void setCurrentPatch(CurrentPatchDTO value) { currentPatch = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getComponentName() { return componentName; }
		public void setComponentName(String value) { componentName = value; }
	}

	static class StructuredUpdateReportDTOImpl implements StructuredUpdateReportDTO {
		private String repositoryId;
		private final List<StructuredComponentUpdateReportDTO> components = new ArrayList<>();
		private boolean hasConflicts;
		private String repositoryUrl;
		private String workspaceItemId;
		private String workspaceName;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public List<StructuredComponentUpdateReportDTO> getComponents() { return components; }
		public boolean isHasConflicts() { return hasConflicts; }
		public void setHasConflicts(boolean value) { hasConflicts = value; }
		public String getRepositoryUrl() { return repositoryUrl; }
		public void setRepositoryUrl(String value) { repositoryUrl = value; }
		public String getWorkspaceItemId() { return workspaceItemId; }
		public void setWorkspaceItemId(String value) { workspaceItemId = value; }
		public String getWorkspaceName() { return workspaceName; }
		public void setWorkspaceName(String value) { workspaceName = value; }
	}

	static class SuspendResultDTOImpl implements SuspendResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<StreamLockReportDTO> locksToRelease = new ArrayList<>();
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<StreamLockReportDTO> getLocksToRelease() { return locksToRelease; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class UndoCheckedInChangesResultDTOImpl implements UndoCheckedInChangesResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<StreamLockReportDTO> locksToRelease = new ArrayList<>();
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<StreamLockReportDTO> getLocksToRelease() { return locksToRelease; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class UndoLocalChangesResultDTOImpl implements UndoLocalChangesResultDTO {
		private boolean cancelled;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<StreamLockReportDTO> locksToRelease = new ArrayList<>();

		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<StreamLockReportDTO> getLocksToRelease() { return locksToRelease; }
	}

	static class UndoMergesResultDTOImpl implements UndoMergesResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class WorkspaceComponentOperationsDTOImpl implements WorkspaceComponentOperationsDTO {
		private WorkspaceDTO sourceWorkspace;
		private WorkspaceDTO targetWorkspace;
		private final List<ComponentDTO> addedComponents = new ArrayList<>();
		private final List<ComponentDTO> removedComponents = new ArrayList<>();
		private final List<ComponentDTO> replacedComponents = new ArrayList<>();

		public WorkspaceDTO getSourceWorkspace() { return sourceWorkspace; }
		public void setSourceWorkspace(WorkspaceDTO value) { sourceWorkspace = value; }
		public WorkspaceDTO getTargetWorkspace() { return targetWorkspace; }
		public void setTargetWorkspace(WorkspaceDTO value) { targetWorkspace = value; }
		public List<ComponentDTO> getAddedComponents() { return addedComponents; }
		public List<ComponentDTO> getRemovedComponents() { return removedComponents; }
		public List<ComponentDTO> getReplacedComponents() { return replacedComponents; }
	}

	static class WorkspaceUpdateResultDTOImpl implements WorkspaceUpdateResultDTO {
		private boolean cancelled;
		private boolean changeSetsAlreadyInHistory;
		private boolean acceptedSuspendedChanges;
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<ConfigurationDescriptorDTO> componentFlowAdditions = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> componentFlowDeletions = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> componentReplacementCandidates = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> disconnectedComponents = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSets = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSetsOverlap = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSetsInComponent = new ArrayList<>();
		private final List<GapChangeSetsDTO> gap = new ArrayList<>();
		private final List<ComponentDTO> componentsWithNWayConflicts = new ArrayList<>();
		private final List<StaleDataDTO> staleData = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> changeSetsBlockedByPortInProgress = new ArrayList<>();
		private final List<StreamLockReportDTO> locksWereHeld = new ArrayList<>();
		private final List<StreamLockReportDTO> locksToAcquire = new ArrayList<>();
		private final List<ComponentDTO> selectedComponentsInMultipleHierarchies = new ArrayList<>();
		private final List<ComponentDTO> subcomponentsInMultipleHierarchies = new ArrayList<>();
		private final List<ComponentDTO> noBackupBaselinesComponents = new ArrayList<>();
		private final List<ComponentDTO> inaccessibleComponentsNotInSeed = new ArrayList<>();
		private final List<ComponentSyncDTO> componentsWithConflictingTargets = new ArrayList<>();
		private final List<ComponentSyncDTO> componentsWithMultipleParticipants = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> componentsAdded = new ArrayList<>();
		private final List<String> eclipseReadFailureMessage = new ArrayList<>();
		private final List<StructuredUpdateReportDTO> structuredResult = new ArrayList<>();
		private int numberConflictsResolved;

		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public boolean isChangeSetsAlreadyInHistory() { return changeSetsAlreadyInHistory; }
		public void setChangeSetsAlreadyInHistory(boolean value) { changeSetsAlreadyInHistory = value; }
		public boolean isAcceptedSuspendedChanges() { return acceptedSuspendedChanges; }
		public void setAcceptedSuspendedChanges(boolean value) { acceptedSuspendedChanges = value; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<ConfigurationDescriptorDTO> getComponentFlowAdditions() { return componentFlowAdditions; }
		public List<ConfigurationDescriptorDTO> getComponentFlowDeletions() { return componentFlowDeletions; }
		public List<ConfigurationDescriptorDTO> getComponentReplacementCandidates() { return componentReplacementCandidates; }
		public List<ConfigurationDescriptorDTO> getDisconnectedComponents() { return disconnectedComponents; }
		public List<ProblemChangeSetsDTO> getActiveChangeSets() { return activeChangeSets; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsOverlap() { return activeChangeSetsOverlap; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsInComponent() { return activeChangeSetsInComponent; }
		public List<GapChangeSetsDTO> getGap() { return gap; }
		public List<ComponentDTO> getComponentsWithNWayConflicts() { return componentsWithNWayConflicts; }
		public List<StaleDataDTO> getStaleData() { return staleData; }
		public List<ProblemChangeSetsDTO> getChangeSetsBlockedByPortInProgress() { return changeSetsBlockedByPortInProgress; }
		public List<StreamLockReportDTO> getLocksWereHeld() { return locksWereHeld; }
		public List<StreamLockReportDTO> getLocksToAcquire() { return locksToAcquire; }
		public List<ComponentDTO> getSelectedComponentsInMultipleHierarchies() { return selectedComponentsInMultipleHierarchies; }
		public List<ComponentDTO> getSubcomponentsInMultipleHierarchies() { return subcomponentsInMultipleHierarchies; }
		public List<ComponentDTO> getNoBackupBaselinesComponents() { return noBackupBaselinesComponents; }
		public List<ComponentDTO> getInaccessibleComponentsNotInSeed() { return inaccessibleComponentsNotInSeed; }
		public List<ComponentSyncDTO> getComponentsWithConflictingTargets() { return componentsWithConflictingTargets; }
		public List<ComponentSyncDTO> getComponentsWithMultipleParticipants() { return componentsWithMultipleParticipants; }
		public List<ConfigurationDescriptorDTO> getComponentsAdded() { return componentsAdded; }
		public List<String> getEclipseReadFailureMessage() { return eclipseReadFailureMessage; }
		public List<StructuredUpdateReportDTO> getStructuredResult() { return structuredResult; }
		public int getNumberConflictsResolved() { return numberConflictsResolved; }
		public void setNumberConflictsResolved(int value) { numberConflictsResolved = value; }
	}
}
