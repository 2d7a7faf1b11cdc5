// Stand-in for the file system common library: REST data type WorkspaceCustomAttributesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import java.util.Map;

public interface WorkspaceCustomAttributesDTO {
	WorkspaceDetailsDTO getWorkspace();
	void setWorkspace(WorkspaceDetailsDTO value);
	Map<String, Object> getCustomAttributes();
}
