// Stand-in for the file system common library: REST data type AutoResolveLocalConflictsResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.dilemma.SandboxUpdateDilemmaDTO;

public interface AutoResolveLocalConflictsResultDTO {
	SandboxUpdateDilemmaDTO getSandboxUpdateDilemma();
	void setSandboxUpdateDilemma(SandboxUpdateDilemmaDTO value);
	int getNumberConflictsResolved();
	void setNumberConflictsResolved(int value);
	boolean isCancelled();
	void setCancelled(boolean value);
}
