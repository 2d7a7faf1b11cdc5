// Stand-in for the file system common library: REST data type LoadEvaluationDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.StatusDTO;
import java.util.List;

public interface LoadEvaluationDTO {
	List<InvalidLoadRequestDTO> getInvalidLoadRequests();
	boolean isInvalidFilterForOldLoadRuleFormat();
	void setInvalidFilterForOldLoadRuleFormat(boolean value);
	List<StatusDTO> getLoadRuleProblems();
	List<CollisionDTO> getCollisions();
	List<LoadOverlapDTO> getOverlappingLoadRequests();
	List<ShareToLoadDTO> getNewSharesToLoad();
	List<ShareDTO> getSharesOutOfSync();
	List<RemovedShareDTO> getSharesToBeRemoved();
	List<MultipleSandboxLoadDTO> getMultipleSandboxLoads();
}
