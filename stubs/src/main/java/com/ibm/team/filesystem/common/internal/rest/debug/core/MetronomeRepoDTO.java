// Stand-in for the file system common library: REST data type MetronomeRepoDTO.
package com.ibm.team.filesystem.common.internal.rest.debug.core;

import java.util.List;

public interface MetronomeRepoDTO {
	String getUri();
	void setUri(String value);
	String getRepoId();
	void setRepoId(String value);
	List<MetronomeServiceDTO> getServices();
}
