// Stand-in for the file system common library: REST data type GetWorkspaceDetailsResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import java.util.List;

public interface GetWorkspaceDetailsResultDTO {
	List<GetWorkspaceDetailsErrorDTO> getErrors();
	List<WorkspaceDetailsDTO> getWorkspaceDetails();
}
