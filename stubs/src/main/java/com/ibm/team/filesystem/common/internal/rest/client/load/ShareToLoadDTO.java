// Stand-in for the file system common library: REST data type ShareToLoadDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;

public interface ShareToLoadDTO {
	PathDTO getPath();
	void setPath(PathDTO value);
	LoadLocationDTO getLoadLocation();
	void setLoadLocation(LoadLocationDTO value);
}
