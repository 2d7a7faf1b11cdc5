// Stand-in for the file system common library: REST data type LoadResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.StatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;
import java.util.List;

public interface LoadResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	List<StatusDTO> getLoadRuleProblems();
	boolean isCancelled();
	void setCancelled(boolean value);
	List<String> getEclipseReadFailureMessage();
}
