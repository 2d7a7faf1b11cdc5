// Stand-in for the file system common library: REST data type ShareResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.share;

import com.ibm.team.filesystem.common.internal.rest.client.dilemma.CommitDilemmaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.List;

public interface ShareResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	CommitDilemmaDTO getCommitDilemma();
	void setCommitDilemma(CommitDilemmaDTO value);
	List<ShareOverlapDTO> getShareOverlaps();
	List<MultipleSandboxShareDTO> getMultipleSandboxShares();
	boolean isCancelled();
	void setCancelled(boolean value);
	List<String> getChangeSetsCommitted();
}
