// Stand-in for the file system common library: REST data type UndoMergesResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface UndoMergesResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	List<ShareDTO> getOutOfSyncShares();
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
}
