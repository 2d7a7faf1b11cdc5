// Stand-in for the file system common library: REST data type MetronomeRootDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

import java.util.List;

public interface MetronomeRootDTO {
	List<MetronomeRepoDTO> getRepos();
}
