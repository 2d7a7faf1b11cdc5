// Stand-in for the file system common library: REST data type ResolveAutoMergeResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChangesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface ResolveAutoMergeResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	List<ShareDTO> getOutOfSyncShares();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	List<ConflictedChangeDTO> getMissingRequiredChanges();
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
	int getNumberConflictsResolved();
	void setNumberConflictsResolved(int value);
	List<ConfigurationWithUncheckedInChangesDTO> getConfigurationsWithUncheckedInChanges();
	List<FailedMergeDTO> getMissingStorageMergers();
}
