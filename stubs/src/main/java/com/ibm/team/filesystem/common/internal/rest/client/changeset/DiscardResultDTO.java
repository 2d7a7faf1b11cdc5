// Stand-in for the file system common library: REST data type DiscardResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.StreamLockReportDTO;
import java.util.List;

public interface DiscardResultDTO {
	List<ShareDTO> getOutOfSyncShares();
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	List<StreamLockReportDTO> getLocksToRelease();
	boolean isCancelled();
	void setCancelled(boolean value);
}
