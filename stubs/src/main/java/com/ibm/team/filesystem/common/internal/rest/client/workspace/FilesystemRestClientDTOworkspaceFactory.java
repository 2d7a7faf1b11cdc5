// Stand-in for the file system common library: factory of the REST data types of rest.client.workspace, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineSetDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesystemRestClientDTOworkspaceFactory {
	public static final FilesystemRestClientDTOworkspaceFactory eINSTANCE = new FilesystemRestClientDTOworkspaceFactory();

	public BaselineCustomAttributesDTO createBaselineCustomAttributesDTO() { return new BaselineCustomAttributesDTOImpl(); }
	public ChangeSetCustomAttributesDTO createChangeSetCustomAttributesDTO() { return new ChangeSetCustomAttributesDTOImpl(); }
	public ComponentCustomAttributesDTO createComponentCustomAttributesDTO() { return new ComponentCustomAttributesDTOImpl(); }
	public ComponentHierarchyUpdateResultDTO createComponentHierarchyUpdateResultDTO() { return new ComponentHierarchyUpdateResultDTOImpl(); }
	public CreateBaselineResultDTO createCreateBaselineResultDTO() { return new CreateBaselineResultDTOImpl(); }
	public CreateBaselineSetResultDTO createCreateBaselineSetResultDTO() { return new CreateBaselineSetResultDTOImpl(); }
	public DeleteFoldersInWorkspaceResultDTO createDeleteFoldersInWorkspaceResultDTO() { return new DeleteFoldersInWorkspaceResultDTOImpl(); }
	public GetWorkspaceDetailsErrorDTO createGetWorkspaceDetailsErrorDTO() { return new GetWorkspaceDetailsErrorDTOImpl(); }
	public GetWorkspaceDetailsResultDTO createGetWorkspaceDetailsResultDTO() { return new GetWorkspaceDetailsResultDTOImpl(); }
	public MoveFoldersInWorkspaceResultDTO createMoveFoldersInWorkspaceResultDTO() { return new MoveFoldersInWorkspaceResultDTOImpl(); }
	public PutWorkspaceResultDTO createPutWorkspaceResultDTO() { return new PutWorkspaceResultDTOImpl(); }
	public WorkspaceCustomAttributesDTO createWorkspaceCustomAttributesDTO() { return new WorkspaceCustomAttributesDTOImpl(); }

	static class BaselineCustomAttributesDTOImpl implements BaselineCustomAttributesDTO {
		private final Map<String, Object> customAttributes = new HashMap<>();

		public Map<String, Object> getCustomAttributes() { return customAttributes; }
	}

	static class ChangeSetCustomAttributesDTOImpl implements ChangeSetCustomAttributesDTO {
		private final Map<String, Object> customAttributes = new HashMap<>();

		public Map<String, Object> getCustomAttributes() { return customAttributes; }
	}

	static class ComponentCustomAttributesDTOImpl implements ComponentCustomAttributesDTO {
		private final Map<String, Object> customAttributes = new HashMap<>();

		public Map<String, Object> getCustomAttributes() { return customAttributes; }
	}

	static class ComponentHierarchyUpdateResultDTOImpl implements ComponentHierarchyUpdateResultDTO {
		private final List<String> updatedChildrenItemIds = new ArrayList<>();
		private String affectedChangeSetItemId;

		public List<String> getUpdatedChildrenItemIds() { return updatedChildrenItemIds; }
		public String getAffectedChangeSetItemId() { return affectedChangeSetItemId; }
		public void setAffectedChangeSetItemId(String value) { affectedChangeSetItemId = value; }
	}

	static class CreateBaselineResultDTOImpl implements CreateBaselineResultDTO {
		private final List<ConfigurationDescriptorDTO> configurationsWithConflicts = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> configurationsWithConflictsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChangesInSubcomponents = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSetsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> inaccessibleConfigurationsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> notFoundConfigurationsInSubcomponents = new ArrayList<>();
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private final List<BaselineDTO> baselines = new ArrayList<>();

		public List<ConfigurationDescriptorDTO> getConfigurationsWithConflicts() { return configurationsWithConflicts; }
		public List<ConfigurationDescriptorDTO> getConfigurationsWithConflictsInSubcomponents() { return configurationsWithConflictsInSubcomponents; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChangesInSubcomponents() { return configurationsWithUncheckedInChangesInSubcomponents; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsInSubcomponents() { return activeChangeSetsInSubcomponents; }
		public List<ConfigurationDescriptorDTO> getInaccessibleConfigurationsInSubcomponents() { return inaccessibleConfigurationsInSubcomponents; }
		public List<ConfigurationDescriptorDTO> getNotFoundConfigurationsInSubcomponents() { return notFoundConfigurationsInSubcomponents; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<BaselineDTO> getBaselines() { return baselines; }
	}

	static class CreateBaselineSetResultDTOImpl implements CreateBaselineSetResultDTO {
		private final List<ConfigurationDescriptorDTO> configurationsWithConflicts = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> configurationsWithConflictsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChangesInSubcomponents = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSetsInSubcomponents = new ArrayList<>();
		private final List<ProblemChangeSetsDTO> activeChangeSetsInConfigurations = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> inaccessibleConfigurationsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> notFoundConfigurationsInSubcomponents = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> entireHierarchyNotIncludedInSnapshot = new ArrayList<>();
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private BaselineSetDTO baselineSet;

		public List<ConfigurationDescriptorDTO> getConfigurationsWithConflicts() { return configurationsWithConflicts; }
		public List<ConfigurationDescriptorDTO> getConfigurationsWithConflictsInSubcomponents() { return configurationsWithConflictsInSubcomponents; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChangesInSubcomponents() { return configurationsWithUncheckedInChangesInSubcomponents; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsInSubcomponents() { return activeChangeSetsInSubcomponents; }
		public List<ProblemChangeSetsDTO> getActiveChangeSetsInConfigurations() { return activeChangeSetsInConfigurations; }
		public List<ConfigurationDescriptorDTO> getInaccessibleConfigurationsInSubcomponents() { return inaccessibleConfigurationsInSubcomponents; }
		public List<ConfigurationDescriptorDTO> getNotFoundConfigurationsInSubcomponents() { return notFoundConfigurationsInSubcomponents; }
		public List<ConfigurationDescriptorDTO> getEntireHierarchyNotIncludedInSnapshot() { return entireHierarchyNotIncludedInSnapshot; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public BaselineSetDTO getBaselineSet() { return baselineSet; }
		public void setBaselineSet(BaselineSetDTO value) { baselineSet = value; }
	}

	static class DeleteFoldersInWorkspaceResultDTOImpl implements DeleteFoldersInWorkspaceResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private boolean cancelled;

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class GetWorkspaceDetailsErrorDTOImpl implements GetWorkspaceDetailsErrorDTO {
		private String repositoryId;
		private String repositoryUrl;
		private String workspaceId;
		private String message;

		public String getRepositoryId() { return repositoryId; }
		public void setRepositoryId(String value) { repositoryId = value; }
		public String getRepositoryUrl() { return repositoryUrl; }
		public void setRepositoryUrl(String value) { repositoryUrl = value; }
		public String getWorkspaceId() { return workspaceId; }
		public void setWorkspaceId(String value) { workspaceId = value; }
		public String getMessage() { return message; }
		public void setMessage(String value) { message = value; }
	}

	static class GetWorkspaceDetailsResultDTOImpl implements GetWorkspaceDetailsResultDTO {
		private final List<GetWorkspaceDetailsErrorDTO> errors = new ArrayList<>();
		private final List<WorkspaceDetailsDTO> workspaceDetails = new ArrayList<>();

		public List<GetWorkspaceDetailsErrorDTO> getErrors() { return errors; }
		public List<WorkspaceDetailsDTO> getWorkspaceDetails() { return workspaceDetails; }
	}

	static class MoveFoldersInWorkspaceResultDTOImpl implements MoveFoldersInWorkspaceResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class PutWorkspaceResultDTOImpl implements PutWorkspaceResultDTO {
		private ComponentHierarchyUpdateResultDTO componentHierarchyUpdateResult;
		private WorkspaceDetailsDTO workspace;
		private boolean cancelled;
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private final List<ComponentDTO> selectedComponentsWithMultipleParticipants = new ArrayList<>();
		private final List<ComponentDTO> subcomponentsWithMultipleParticipants = new ArrayList<>();
		private final List<ComponentDTO> noBackupBaselinesComponents = new ArrayList<>();
		private final List<ComponentDTO> inaccessibleComponentsNotInSeed = new ArrayList<>();
		private final List<ConfigurationDescriptorDTO> componentsAdded = new ArrayList<>();
		private final List<ComponentDTO> componentsRemoved = new ArrayList<>();
		private final List<ComponentDTO> componentsCreated = new ArrayList<>();

		public ComponentHierarchyUpdateResultDTO getComponentHierarchyUpdateResult() { return componentHierarchyUpdateResult; }
		public void setComponentHierarchyUpdateResult(ComponentHierarchyUpdateResultDTO value) { componentHierarchyUpdateResult = value; }
		public WorkspaceDetailsDTO getWorkspace() { return workspace; }
		public void setWorkspace(WorkspaceDetailsDTO value) { workspace = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public List<ComponentDTO> getSelectedComponentsWithMultipleParticipants() { return selectedComponentsWithMultipleParticipants; }
		public List<ComponentDTO> getSubcomponentsWithMultipleParticipants() { return subcomponentsWithMultipleParticipants; }
		public List<ComponentDTO> getNoBackupBaselinesComponents() { return noBackupBaselinesComponents; }
		public List<ComponentDTO> getInaccessibleComponentsNotInSeed() { return inaccessibleComponentsNotInSeed; }
		public List<ConfigurationDescriptorDTO> getComponentsAdded() { return componentsAdded; }
		public List<ComponentDTO> getComponentsRemoved() { return componentsRemoved; }
		public List<ComponentDTO> getComponentsCreated() { return componentsCreated; }
	}

	static class WorkspaceCustomAttributesDTOImpl implements WorkspaceCustomAttributesDTO {
		private WorkspaceDetailsDTO workspace;
		private final Map<String, Object> customAttributes = new HashMap<>();

		public WorkspaceDetailsDTO getWorkspace() { return workspace; }
		public void setWorkspace(WorkspaceDetailsDTO value) { workspace = value; }
		public Map<String, Object> getCustomAttributes() { return customAttributes; }
	}
}
