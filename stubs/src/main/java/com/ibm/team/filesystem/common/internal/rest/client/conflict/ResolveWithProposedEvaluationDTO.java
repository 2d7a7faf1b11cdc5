// Stand-in for the file system common library: REST data type ResolveWithProposedEvaluationDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import java.util.List;

public interface ResolveWithProposedEvaluationDTO {
	List<ConflictedChangeDTO> getNeedContentToRemoved();
	List<ConflictedChangeDTO> getNeedParentForResolution();
}
