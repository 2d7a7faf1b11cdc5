// Stand-in for the file system common library: REST data type SandboxPathsResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface SandboxPathsResultDTO {
	List<ShareableDTO> getPaths();
}
