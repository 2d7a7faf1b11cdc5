// Stand-in for the file system common library: REST data type LoadOverlapDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import java.util.List;

public interface LoadOverlapDTO {
	LoadLocationDTO getLoadLocation();
	void setLoadLocation(LoadLocationDTO value);
	PathDTO getPath();
	void setPath(PathDTO value);
	List<ShareDTO> getOverlappingShares();
	List<OverlappedItemDTO> getOverlappingItems();
}
