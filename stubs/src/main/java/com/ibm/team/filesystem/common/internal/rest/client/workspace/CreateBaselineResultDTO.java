// Stand-in for the file system common library: REST data type CreateBaselineResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.ProblemChangeSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface CreateBaselineResultDTO {
	List<ConfigurationDescriptorDTO> getConfigurationsWithConflicts();
	List<ConfigurationDescriptorDTO> getConfigurationsWithConflictsInSubcomponents();
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChangesInSubcomponents();
	List<ProblemChangeSetsDTO> getActiveChangeSetsInSubcomponents();
	List<ConfigurationDescriptorDTO> getInaccessibleConfigurationsInSubcomponents();
	List<ConfigurationDescriptorDTO> getNotFoundConfigurationsInSubcomponents();
	List<ShareDTO> getOutOfSyncShares();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
	List<BaselineDTO> getBaselines();
}
