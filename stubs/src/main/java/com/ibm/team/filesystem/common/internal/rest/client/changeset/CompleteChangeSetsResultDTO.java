// Stand-in for the file system common library: REST data type CompleteChangeSetsResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ChangeSetDTO;
import java.util.List;

public interface CompleteChangeSetsResultDTO {
	List<ChangeSetDTO> getTargetChangeSets();
}
