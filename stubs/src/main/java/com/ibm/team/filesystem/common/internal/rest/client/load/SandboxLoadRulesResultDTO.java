// Stand-in for the file system common library: REST data type SandboxLoadRulesResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.List;

public interface SandboxLoadRulesResultDTO {
	List<ShareDTO> getOutOfSyncShares();
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	boolean isCancelled();
	void setCancelled(boolean value);
	List<SandboxLoadRuleDTO> getLoadRules();
	List<SandboxLoadRuleDTO> getLoadRuleFiles();
}
