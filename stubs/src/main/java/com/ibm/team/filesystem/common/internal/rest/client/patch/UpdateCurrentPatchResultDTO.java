// Stand-in for the file system common library: REST data type UpdateCurrentPatchResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface UpdateCurrentPatchResultDTO {
	List<ShareDTO> getOutOfSyncShares();
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
	CurrentPatchDTO getCurrentPatch();
	void setCurrentPatch(CurrentPatchDTO value);
	List<String> getResolvedVersionableIds();
	List<String> getResolvedChangeDetailIds();
}
