// Stand-in for the file system common library: REST data type InvalidLoadRequestDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import java.util.List;

public interface InvalidLoadRequestDTO {
	LoadLocationDTO getLoadLocation();
	void setLoadLocation(LoadLocationDTO value);
	List<String> getReason();
}
