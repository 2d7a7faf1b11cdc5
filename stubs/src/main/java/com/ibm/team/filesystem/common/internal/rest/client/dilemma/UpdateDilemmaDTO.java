// Stand-in for the file system common library: REST data type UpdateDilemmaDTO.
package com.ibm.team.filesystem.common.internal.rest.client.dilemma;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface UpdateDilemmaDTO {
	List<ShareableDTO> getInaccessibleForUpdate();
	List<ShareableDTO> getSiblingSharesToAdd();
}
