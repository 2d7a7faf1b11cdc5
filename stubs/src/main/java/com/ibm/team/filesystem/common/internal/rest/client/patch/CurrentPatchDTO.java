// Stand-in for the file system common library: REST data type CurrentPatchDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

import java.util.List;

public interface CurrentPatchDTO {
	ChangeSetSourceDTO getSource();
	void setSource(ChangeSetSourceDTO value);
	List<VersionableChangeDTO> getChanges();
	String getComponentId();
	void setComponentId(String value);
	String getTargetChangeSetId();
	void setTargetChangeSetId(String value);
	String getWorkspaceId();
	void setWorkspaceId(String value);
}
