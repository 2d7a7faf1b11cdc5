// Stand-in for the file system common library: REST data type RemovedShareDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;

public interface RemovedShareDTO {
	ShareDTO getShare();
	void setShare(ShareDTO value);
	int getUncommittedChangeCount();
	void setUncommittedChangeCount(int value);
}
