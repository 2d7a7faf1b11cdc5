// Stand-in for the file system common library: REST data type WorkspaceUpdateResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import java.util.List;

public interface WorkspaceUpdateResultDTO {
	boolean isCancelled();
	void setCancelled(boolean value);
	boolean isChangeSetsAlreadyInHistory();
	void setChangeSetsAlreadyInHistory(boolean value);
	boolean isAcceptedSuspendedChanges();
	void setAcceptedSuspendedChanges(boolean value);
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	List<ShareDTO> getOutOfSyncShares();
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	List<ConfigurationDescriptorDTO> getComponentFlowAdditions();
	List<ConfigurationDescriptorDTO> getComponentFlowDeletions();
	List<ConfigurationDescriptorDTO> getComponentReplacementCandidates();
	List<ConfigurationDescriptorDTO> getDisconnectedComponents();
	List<ProblemChangeSetsDTO> getActiveChangeSets();
	List<ProblemChangeSetsDTO> getActiveChangeSetsOverlap();
	List<ProblemChangeSetsDTO> getActiveChangeSetsInComponent();
	List<GapChangeSetsDTO> getGap();
	List<ComponentDTO> getComponentsWithNWayConflicts();
	List<StaleDataDTO> getStaleData();
	List<ProblemChangeSetsDTO> getChangeSetsBlockedByPortInProgress();
	List<StreamLockReportDTO> getLocksWereHeld();
	List<StreamLockReportDTO> getLocksToAcquire();
	List<ComponentDTO> getSelectedComponentsInMultipleHierarchies();
	List<ComponentDTO> getSubcomponentsInMultipleHierarchies();
	List<ComponentDTO> getNoBackupBaselinesComponents();
	List<ComponentDTO> getInaccessibleComponentsNotInSeed();
	List<ComponentSyncDTO> getComponentsWithConflictingTargets();
	List<ComponentSyncDTO> getComponentsWithMultipleParticipants();
	List<ConfigurationDescriptorDTO> getComponentsAdded();
	List<String> getEclipseReadFailureMessage();
	List<StructuredUpdateReportDTO> getStructuredResult();
	int getNumberConflictsResolved();
	void setNumberConflictsResolved(int value);
}
