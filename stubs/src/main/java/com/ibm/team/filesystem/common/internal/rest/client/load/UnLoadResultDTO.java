// Stand-in for the file system common library: REST data type UnLoadResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationWithUncheckedInChanges2DTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface UnLoadResultDTO {
	List<ConfigurationWithUncheckedInChanges2DTO> getConfigurationsWithUncheckedInChanges();
	List<ShareDTO> getOutOfSyncShares();
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
}
