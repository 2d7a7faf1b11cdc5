// Stand-in for the file system common library: factory of the REST data types of rest.client.patch, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.ArrayList;
import java.util.List;

public class FilesystemRestClientDTOpatchFactory {
	/**
	 * As in the locks factory, eINSTANCE here is built directly, whereas in the library init()
	 * first looks up the factory registered in the EMF package registry.
	 */
	public static final FilesystemRestClientDTOpatchFactory eINSTANCE = new FilesystemRestClientDTOpatchFactory();

	public AbortCurrentPatchResultDTO createAbortCurrentPatchResultDTO() { return new AbortCurrentPatchResultDTOImpl(); }
	public AcceptQueueDTO createAcceptQueueDTO() { return new AcceptQueueDTOImpl(); }
	public ChangeSetSourceDTO createChangeSetSourceDTO() { return new ChangeSetSourceDTOImpl(); }
	public CompleteCurrentPatchResultDTO createCompleteCurrentPatchResultDTO() { return new CompleteCurrentPatchResultDTOImpl(); }
	public ContentChangeDetailDTO createContentChangeDetailDTO() { return new ContentChangeDetailDTOImpl(); }
	public ContentTypeChangeDetailDTO createContentTypeChangeDetailDTO() { return new ContentTypeChangeDetailDTOImpl(); }
	public CurrentPatchDTO createCurrentPatchDTO() { return new CurrentPatchDTOImpl(); }
	public EncodingChangeDetailDTO createEncodingChangeDetailDTO() { return new EncodingChangeDetailDTOImpl(); }
	public ExecuteBitChangeDetailDTO createExecuteBitChangeDetailDTO() { return new ExecuteBitChangeDetailDTOImpl(); }
	public LineDelimiterChangeDetailDTO createLineDelimiterChangeDetailDTO() { return new LineDelimiterChangeDetailDTOImpl(); }
	public MoveChangeDetailDTO createMoveChangeDetailDTO() { return new MoveChangeDetailDTOImpl(); }
	public PageDescriptorDTO createPageDescriptorDTO() { return new PageDescriptorDTOImpl(); }
	public ProcessAcceptQueueResultDTO createProcessAcceptQueueResultDTO() { return new ProcessAcceptQueueResultDTOImpl(); }
	public PropertyChangeDetailDTO createPropertyChangeDetailDTO() { return new PropertyChangeDetailDTOImpl(); }
	public SymbolicLinkChangeDetailDTO createSymbolicLinkChangeDetailDTO() { return new SymbolicLinkChangeDetailDTOImpl(); }
	public UpdateCurrentPatchResultDTO createUpdateCurrentPatchResultDTO() { return new UpdateCurrentPatchResultDTOImpl(); }
	public VersionableChangeDTO createVersionableChangeDTO() { return new VersionableChangeDTOImpl(); }

	abstract static class ChangeDetailDTOImpl implements ChangeDetailDTO {
		private String id;
		private String kind;
		private String portChangeId;
		private boolean resolved;

		public String getId() { return id; }
		public void setId(String value) { id = value; }
		public String getKind() { return kind; }
		public void setKind(String value) { kind = value; }
		public String getPortChangeId() { return portChangeId; }
		public void setPortChangeId(String value) { portChangeId = value; }
		public boolean isResolved() { return resolved; }
		public void setResolved(boolean value) { resolved = value; }
	}

	static class AbortCurrentPatchResultDTOImpl implements AbortCurrentPatchResultDTO {
		/**
		 * These reference lists are ArrayLists, so adding the same DTO twice keeps both entries
		 * and null is accepted; the library's EMF reference lists are unique and refuse null.
		 */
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

	static class AcceptQueueDTOImpl implements AcceptQueueDTO {
		private CurrentPatchDTO currentPatch;
		/**
		 * The same ArrayList difference applies: a repeated ChangeSetSourceDTO stays twice here,
		 * while an EMF reference list in the library would not add it again.
		 */
		private final List<ChangeSetSourceDTO> acceptQueue = new ArrayList<>();
		private PageDescriptorDTO pageDescriptor;

		public CurrentPatchDTO getCurrentPatch() { return currentPatch; }
		public void setCurrentPatch(CurrentPatchDTO value) { currentPatch = value; }
		public List<ChangeSetSourceDTO> getAcceptQueue() { return acceptQueue; }
		public PageDescriptorDTO getPageDescriptor() { return pageDescriptor; }
		public void setPageDescriptor(PageDescriptorDTO value) { pageDescriptor = value; }
	}

	static class ChangeSetSourceDTOImpl implements ChangeSetSourceDTO {
		private String sourceType;
		private String description;
		private String sourceId;

		public String getSourceType() { return sourceType; }
		public void setSourceType(String value) { sourceType = value; }
		public String getDescription() { return description; }
		public void setDescription(String value) { description = value; }
		public String getSourceId() { return sourceId; }
		public void setSourceId(String value) { sourceId = value; }
	}

	static class CompleteCurrentPatchResultDTOImpl implements CompleteCurrentPatchResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private final List<VersionableChangeDTO> unresolvedChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private int acceptQueueSize;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public List<VersionableChangeDTO> getUnresolvedChanges() { return unresolvedChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public int getAcceptQueueSize() { return acceptQueueSize; }
		public void setAcceptQueueSize(int value) { acceptQueueSize = value; }
	}

	static class ContentChangeDetailDTOImpl extends ChangeDetailDTOImpl implements ContentChangeDetailDTO {
		private String afterContentHash;
		private String beforeContentHash;

		public String getAfterContentHash() { return afterContentHash; }
		public void setAfterContentHash(String value) { afterContentHash = value; }
		public String getBeforeContentHash() { return beforeContentHash; }
		public void setBeforeContentHash(String value) { beforeContentHash = value; }
	}

	static class ContentTypeChangeDetailDTOImpl extends ChangeDetailDTOImpl implements ContentTypeChangeDetailDTO {
		private String afterContentType;
		private String beforeContentType;

		public String getAfterContentType() { return afterContentType; }
		public void setAfterContentType(String value) { afterContentType = value; }
		public String getBeforeContentType() { return beforeContentType; }
		public void setBeforeContentType(String value) { beforeContentType = value; }
	}

	static class CurrentPatchDTOImpl implements CurrentPatchDTO {
		private ChangeSetSourceDTO source;
		/**
		 * The ArrayList takes null or a repeated change, which the library's unique, non-null EMF
		 * reference list would not hold.
		 */
		private final List<VersionableChangeDTO> changes = new ArrayList<>();
		private String componentId;
		private String targetChangeSetId;
		private String workspaceId;

		public ChangeSetSourceDTO getSource() { return source; }
		public void setSource(ChangeSetSourceDTO value) { source = value; }
		public List<VersionableChangeDTO> getChanges() { return changes; }
		public String getComponentId() { return componentId; }
		public void setComponentId(String value) { componentId = value; }
		public String getTargetChangeSetId() { return targetChangeSetId; }
		public void setTargetChangeSetId(String value) { targetChangeSetId = value; }
		public String getWorkspaceId() { return workspaceId; }
		public void setWorkspaceId(String value) { workspaceId = value; }
	}

	static class EncodingChangeDetailDTOImpl extends ChangeDetailDTOImpl implements EncodingChangeDetailDTO {
		private String afterCharacterEncoding;
		private String beforeCharacterEncoding;

		public String getAfterCharacterEncoding() { return afterCharacterEncoding; }
		public void setAfterCharacterEncoding(String value) { afterCharacterEncoding = value; }
		public String getBeforeCharacterEncoding() { return beforeCharacterEncoding; }
		public void setBeforeCharacterEncoding(String value) { beforeCharacterEncoding = value; }
	}

	static class ExecuteBitChangeDetailDTOImpl extends ChangeDetailDTOImpl implements ExecuteBitChangeDetailDTO {
		private boolean executable;

		public boolean isExecutable() { return executable; }
		public void setExecutable(boolean value) { executable = value; }
	}

	static class LineDelimiterChangeDetailDTOImpl extends ChangeDetailDTOImpl implements LineDelimiterChangeDetailDTO {
		private String afterLineDelimiter;
		private String beforeLineDelimiter;

		public String getAfterLineDelimiter() { return afterLineDelimiter; }
		public void setAfterLineDelimiter(String value) { afterLineDelimiter = value; }
		public String getBeforeLineDelimiter() { return beforeLineDelimiter; }
		public void setBeforeLineDelimiter(String value) { beforeLineDelimiter = value; }
	}

	static class MoveChangeDetailDTOImpl extends ChangeDetailDTOImpl implements MoveChangeDetailDTO {
		private String incidentalDetails;
		private String afterName;
		private String afterParentId;
		private String afterParentPathHint;
		private String beforeName;
		private String beforeParentId;
		private String beforeParentPathHint;

		public String getIncidentalDetails() { return incidentalDetails; }
		public void setIncidentalDetails(String value) { incidentalDetails = value; }
		public String getAfterName() { return afterName; }
		public void setAfterName(String value) { afterName = value; }
		public String getAfterParentId() { return afterParentId; }
		public void setAfterParentId(String value) { afterParentId = value; }
		public String getAfterParentPathHint() { return afterParentPathHint; }
		public void setAfterParentPathHint(String value) { afterParentPathHint = value; }
		public String getBeforeName() { return beforeName; }
		public void setBeforeName(String value) { beforeName = value; }
		public String getBeforeParentId() { return beforeParentId; }
		public void setBeforeParentId(String value) { beforeParentId = value; }
		public String getBeforeParentPathHint() { return beforeParentPathHint; }
		public void setBeforeParentPathHint(String value) { beforeParentPathHint = value; }
	}

	static class PageDescriptorDTOImpl implements PageDescriptorDTO {
		private String repositoryURI;
		private String workspaceID;
		private String componentID;
		private int maxPageSize;
		private long startIndex;
		private long totalSize;
		private long syncTime;

		public String getRepositoryURI() { return repositoryURI; }
		public void setRepositoryURI(String value) { repositoryURI = value; }
		public String getWorkspaceID() { return workspaceID; }
		public void setWorkspaceID(String value) { workspaceID = value; }
		public String getComponentID() { return componentID; }
		public void setComponentID(String value) { componentID = value; }
		public int getMaxPageSize() { return maxPageSize; }
		public void setMaxPageSize(int value) { maxPageSize = value; }
		public long getStartIndex() { return startIndex; }
		public void setStartIndex(long value) { startIndex = value; }
		public long getTotalSize() { return totalSize; }
		public void setTotalSize(long value) { totalSize = value; }
		public long getSyncTime() { return syncTime; }
		public void setSyncTime(long value) { syncTime = value; }
	}

	static class ProcessAcceptQueueResultDTOImpl implements ProcessAcceptQueueResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private CurrentPatchDTO currentPatch;
		private int acceptQueueSize;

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
		public CurrentPatchDTO getCurrentPatch() { return currentPatch; }
		public void setCurrentPatch(CurrentPatchDTO value) { currentPatch = value; }
		public int getAcceptQueueSize() { return acceptQueueSize; }
		public void setAcceptQueueSize(int value) { acceptQueueSize = value; }
	}

	static class PropertyChangeDetailDTOImpl extends ChangeDetailDTOImpl implements PropertyChangeDetailDTO {
		private String afterValue;
		private String beforeValue;
		private String propertyName;
		private String type;

		public String getAfterValue() { return afterValue; }
		public void setAfterValue(String value) { afterValue = value; }
		public String getBeforeValue() { return beforeValue; }
		public void setBeforeValue(String value) { beforeValue = value; }
		public String getPropertyName() { return propertyName; }
		public void setPropertyName(String value) { propertyName = value; }
		public String getType() { return type; }
		public void setType(String value) { type = value; }
	}

	static class SymbolicLinkChangeDetailDTOImpl extends ChangeDetailDTOImpl implements SymbolicLinkChangeDetailDTO {
		private boolean afterDirectory;
		private String afterTarget;
		private boolean beforeDirectory;
		private String beforeTarget;

		public boolean isAfterDirectory() { return afterDirectory; }
		public void setAfterDirectory(boolean value) { afterDirectory = value; }
		public String getAfterTarget() { return afterTarget; }
		public void setAfterTarget(String value) { afterTarget = value; }
		public boolean isBeforeDirectory() { return beforeDirectory; }
		public void setBeforeDirectory(boolean value) { beforeDirectory = value; }
		public String getBeforeTarget() { return beforeTarget; }
		public void setBeforeTarget(String value) { beforeTarget = value; }
	}

	static class UpdateCurrentPatchResultDTOImpl implements UpdateCurrentPatchResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private CurrentPatchDTO currentPatch;
		private final List<String> resolvedVersionableIds = new ArrayList<>();
		private final List<String> resolvedChangeDetailIds = new ArrayList<>();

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
		public CurrentPatchDTO getCurrentPatch() { return currentPatch; }
		public void setCurrentPatch(CurrentPatchDTO value) { currentPatch = value; }
		public List<String> getResolvedVersionableIds() { return resolvedVersionableIds; }
		public List<String> getResolvedChangeDetailIds() { return resolvedChangeDetailIds; }
	}

	static class VersionableChangeDTOImpl implements VersionableChangeDTO {
		private final List<String> incidentals = new ArrayList<>();
		private final List<String> childChanges = new ArrayList<>();
		/**
		 * Duplicate or null change details are kept by this ArrayList, unlike an EMF reference
		 * list in the library.
		 */
		private final List<ChangeDetailDTO> changeDetails = new ArrayList<>();
		private String afterStateId;
		private String beforeStateId;
		private String changeType;
		private String configurationStateId;
		private String dependsOnId;
		private String kind;
		private String name;
		private String parentPathHint;
		private boolean resolved;
		private String versionableItemId;
		private String versionableType;

		public List<String> getIncidentals() { return incidentals; }
		public List<String> getChildChanges() { return childChanges; }
		public List<ChangeDetailDTO> getChangeDetails() { return changeDetails; }
		public String getAfterStateId() { return afterStateId; }
		public void setAfterStateId(String value) { afterStateId = value; }
		public String getBeforeStateId() { return beforeStateId; }
		public void setBeforeStateId(String value) { beforeStateId = value; }
		public String getChangeType() { return changeType; }
		public void setChangeType(String value) { changeType = value; }
		public String getConfigurationStateId() { return configurationStateId; }
		public void setConfigurationStateId(String value) { configurationStateId = value; }
		public String getDependsOnId() { return dependsOnId; }
		public void setDependsOnId(String value) { dependsOnId = value; }
		public String getKind() { return kind; }
		public void setKind(String value) { kind = value; }
		public String getName() { return name; }
		public void setName(String value) { name = value; }
		public String getParentPathHint() { return parentPathHint; }
		public void setParentPathHint(String value) { parentPathHint = value; }
		public boolean isResolved() { return resolved; }
		public void setResolved(boolean value) { resolved = value; }
		public String getVersionableItemId() { return versionableItemId; }
		public void setVersionableItemId(String value) { versionableItemId = value; }
		public String getVersionableType() { return versionableType; }
		public void setVersionableType(String value) { versionableType = value; }
	}
}
