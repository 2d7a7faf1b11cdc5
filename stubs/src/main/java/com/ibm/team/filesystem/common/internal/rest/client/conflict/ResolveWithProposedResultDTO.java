// Stand-in for the file system common library: REST data type ResolveWithProposedResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.UpdateDilemmaDTO;
import java.util.List;

public interface ResolveWithProposedResultDTO {
	List<ShareDTO> getOutOfSyncShares();
	List<ConflictedChangeDTO> getMissingRequiredChanges();
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	UpdateDilemmaDTO getUpdateDilemma();
	void setUpdateDilemma(UpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
}
