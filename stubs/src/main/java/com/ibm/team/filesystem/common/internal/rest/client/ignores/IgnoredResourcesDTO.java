// Stand-in for the file system common library: REST data type IgnoredResourcesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.ignores;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import java.util.List;

public interface IgnoredResourcesDTO {
	List<PathDTO> getIgnoredFiles();
	List<PathDTO> getIgnoredFolders();
	List<PathDTO> getIgnoredSymbolicLinks();
	List<String> getUnknownPaths();
}
