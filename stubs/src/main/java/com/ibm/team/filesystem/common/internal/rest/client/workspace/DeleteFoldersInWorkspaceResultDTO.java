// Stand-in for the file system common library: REST data type DeleteFoldersInWorkspaceResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.List;

public interface DeleteFoldersInWorkspaceResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	List<ShareDTO> getOutOfSyncShares();
	boolean isCancelled();
	void setCancelled(boolean value);
}
