// Stand-in for the file system common library: REST data type OverlappedItemDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.scm.common.IVersionableHandle;

public interface OverlappedItemDTO {
	IVersionableHandle getVersionableHandle();
	void setVersionableHandle(IVersionableHandle value);
	PathDTO getPath();
	void setPath(PathDTO value);
}
