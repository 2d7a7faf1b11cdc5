// Stand-in for the file system common library: REST data type SandboxUpdateDilemmaDTO.
package com.ibm.team.filesystem.common.internal.rest.client.dilemma;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface SandboxUpdateDilemmaDTO {
	List<BackupInShedDTO> getBackedUpToShed();
	List<ShareableDTO> getDeletedContentShareables();
}
