// Stand-in for the file system common library: REST data type PathDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface PathDTO {
	List<String> getSegments();
}
