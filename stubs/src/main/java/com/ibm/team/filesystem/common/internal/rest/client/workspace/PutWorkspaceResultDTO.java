// Stand-in for the file system common library: REST data type PutWorkspaceResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.core.ComponentDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface PutWorkspaceResultDTO {
	ComponentHierarchyUpdateResultDTO getComponentHierarchyUpdateResult();
	void setComponentHierarchyUpdateResult(ComponentHierarchyUpdateResultDTO value);
	WorkspaceDetailsDTO getWorkspace();
	void setWorkspace(WorkspaceDetailsDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	List<ShareDTO> getOutOfSyncShares();
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	List<ComponentDTO> getSelectedComponentsWithMultipleParticipants();
	List<ComponentDTO> getSubcomponentsWithMultipleParticipants();
	List<ComponentDTO> getNoBackupBaselinesComponents();
	List<ComponentDTO> getInaccessibleComponentsNotInSeed();
	List<ConfigurationDescriptorDTO> getComponentsAdded();
	List<ComponentDTO> getComponentsRemoved();
	List<ComponentDTO> getComponentsCreated();
}
