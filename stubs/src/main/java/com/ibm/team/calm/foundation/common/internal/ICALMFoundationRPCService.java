// Stand-in for the lifecycle integration library: the repository service telling its global configuration provider.
package com.ibm.team.calm.foundation.common.internal;

import com.ibm.team.calm.foundation.common.internal.rcp.dto.GCInfo_DTO;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ICALMFoundationRPCService {
	/** @return the global configuration provider of the repository, or null if it has none */
	GCInfo_DTO getGcUri() throws TeamRepositoryException;
}
