// Stand-in for the file system common library: REST data type GetBaselineSetsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.sync;

import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineSetDTO;
import java.util.List;

public interface GetBaselineSetsDTO {
	List<BaselineSetDTO> getBaselineSets();
}
