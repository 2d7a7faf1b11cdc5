// Stand-in for the file system common library: REST data type PropertyFailureDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import java.util.List;

public interface PropertyFailureDTO {
	PathDTO getFileName();
	void setFileName(PathDTO value);
	ShareDTO getShare();
	void setShare(ShareDTO value);
	List<InvalidPropertyDTO> getInvalidProperties();
}
