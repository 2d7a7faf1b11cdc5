// Stand-in for the file system common library: REST data type BaselineCustomAttributesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import java.util.Map;

public interface BaselineCustomAttributesDTO {
	Map<String, Object> getCustomAttributes();
}
