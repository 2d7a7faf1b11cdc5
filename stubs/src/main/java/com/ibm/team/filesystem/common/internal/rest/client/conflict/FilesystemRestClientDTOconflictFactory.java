// Stand-in for the file system common library: factory of the REST data types of rest.client.conflict, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.ArrayList;
import java.util.List;

public class FilesystemRestClientDTOconflictFactory {
	public static final FilesystemRestClientDTOconflictFactory eINSTANCE = new FilesystemRestClientDTOconflictFactory();

	public AutoResolveLocalConflictsResultDTO createAutoResolveLocalConflictsResultDTO() { return new AutoResolveLocalConflictsResultDTOImpl(); }
	public ConflictedChangeDTO createConflictedChangeDTO() { return new ConflictedChangeDTOImpl(); }
	public FailedMergeDTO createFailedMergeDTO() { return new FailedMergeDTOImpl(); }
	public ResolveAsMergedResultDTO createResolveAsMergedResultDTO() { return new ResolveAsMergedResultDTOImpl(); }
	public ResolveAutoMergeResultDTO createResolveAutoMergeResultDTO() { return new ResolveAutoMergeResultDTOImpl(); }
	public ResolveWithProposedEvaluationDTO createResolveWithProposedEvaluationDTO() { return new ResolveWithProposedEvaluationDTOImpl(); }
	public ResolveWithProposedResultDTO createResolveWithProposedResultDTO() { return new ResolveWithProposedResultDTOImpl(); }

	static class AutoResolveLocalConflictsResultDTOImpl implements AutoResolveLocalConflictsResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private int numberConflictsResolved;
		private boolean cancelled;

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public int getNumberConflictsResolved() { return numberConflictsResolved; }
		public void setNumberConflictsResolved(int value) { numberConflictsResolved = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class ConflictedChangeDTOImpl implements ConflictedChangeDTO {
		private String conflictType;
		private String kind;
		private String componentItemId;
		private PathDTO path;
		private String versionableItemId;
		private String versionableItemType;

		public String getConflictType() { return conflictType; }
		public void setConflictType(String value) { conflictType = value; }
		public String getKind() { return kind; }
		public void setKind(String value) { kind = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public String getVersionableItemId() { return versionableItemId; }
		public void setVersionableItemId(String value) { versionableItemId = value; }
		public String getVersionableItemType() { return versionableItemType; }
		public void setVersionableItemType(String value) { versionableItemType = value; }
	}

	static class FailedMergeDTOImpl implements FailedMergeDTO {
		private String versionableItemType;
		private PathDTO path;
		private boolean unknownContentType;
		private boolean noMergerForContentType;
		private String componentItemId;
		private String versionableItemId;

		public String getVersionableItemType() { return versionableItemType; }
		public void setVersionableItemType(String value) { versionableItemType = value; }
		public PathDTO getPath() { return path; }
		public void setPath(PathDTO value) { path = value; }
		public boolean isUnknownContentType() { return unknownContentType; }
		public void setUnknownContentType(boolean value) { unknownContentType = value; }
		public boolean isNoMergerForContentType() { return noMergerForContentType; }
		public void setNoMergerForContentType(boolean value) { noMergerForContentType = value; }
		public String getComponentItemId() { return componentItemId; }
		public void setComponentItemId(String value) { componentItemId = value; }
		public String getVersionableItemId() { return versionableItemId; }
		public void setVersionableItemId(String value) { versionableItemId = value; }
	}

	static class ResolveAsMergedResultDTOImpl implements ResolveAsMergedResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private final List<ConflictedChangeDTO> missingRequiredChanges = new ArrayList<>();
		private final List<ConflictedChangeDTO> unmergedChanges = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ConflictedChangeDTO> getMissingRequiredChanges() { return missingRequiredChanges; }
		public List<ConflictedChangeDTO> getUnmergedChanges() { return unmergedChanges; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}

	static class ResolveAutoMergeResultDTOImpl implements ResolveAutoMergeResultDTO {
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private CommitDilemmaDTO commitDilemma;
		private final List<ConflictedChangeDTO> missingRequiredChanges = new ArrayList<>();
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;
		private int numberConflictsResolved;
		private final List<ConfigurationWithUncheckedInChangesDTO> configurationsWithUncheckedInChanges = new ArrayList<>();
		private final List<FailedMergeDTO> missingStorageMergers = new ArrayList<>();

		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public CommitDilemmaDTO getCommitDilemma() { return commitDilemma; }
		public void setCommitDilemma(CommitDilemmaDTO value) { commitDilemma = value; }
		public List<ConflictedChangeDTO> getMissingRequiredChanges() { return missingRequiredChanges; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
		public int getNumberConflictsResolved() { return numberConflictsResolved; }
		public void setNumberConflictsResolved(int value) { numberConflictsResolved = value; }
		public List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges() { return configurationsWithUncheckedInChanges; }
		public List<FailedMergeDTO> getMissingStorageMergers() { return missingStorageMergers; }
	}

	static class ResolveWithProposedEvaluationDTOImpl implements ResolveWithProposedEvaluationDTO {
		private final List<ConflictedChangeDTO> needContentToRemoved = new ArrayList<>();
		private final List<ConflictedChangeDTO> needParentForResolution = new ArrayList<>();

		public List<ConflictedChangeDTO> getNeedContentToRemoved() { return needContentToRemoved; }
		public List<ConflictedChangeDTO> getNeedParentForResolution() { return needParentForResolution; }
	}

	static class ResolveWithProposedResultDTOImpl implements ResolveWithProposedResultDTO {
		private final List<ShareDTO> outOfSyncShares = new ArrayList<>();
		private final List<ConflictedChangeDTO> missingRequiredChanges = new ArrayList<>();
		private SandboxUpdateDilemmaDTO sandboxUpdateDilemma;
		private UpdateDilemmaDTO updateDilemma;
		private boolean cancelled;

		public List<ShareDTO> getOutOfSyncShares() { return outOfSyncShares; }
		public List<ConflictedChangeDTO> getMissingRequiredChanges() { return missingRequiredChanges; }
		public SandboxUpdateDilemmaDTO getSandboxUpdateDilemma() { return sandboxUpdateDilemma; }
		public void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value) { sandboxUpdateDilemma = value; }
		public UpdateDilemmaDTO getUpdateDilemma() { return updateDilemma; }
		public void setUpdateDilemma(UpdateDilemmaDTO value) { updateDilemma = value; }
		public boolean isCancelled() { return cancelled; }
		public void setCancelled(boolean value) { cancelled = value; }
	}
}
