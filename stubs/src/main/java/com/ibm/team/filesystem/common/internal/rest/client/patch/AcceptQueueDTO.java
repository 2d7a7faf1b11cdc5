// Stand-in for the file system common library: REST data type AcceptQueueDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

import java.util.List;

public interface AcceptQueueDTO {
	CurrentPatchDTO getCurrentPatch();
	void setCurrentPatch(CurrentPatchDTO value);
	List<ChangeSetSourceDTO> getAcceptQueue();
	PageDescriptorDTO getPageDescriptor();
	void setPageDescriptor(PageDescriptorDTO value);
}
