// Stand-in for the file system common library: REST data type ComponentCustomAttributesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import java.util.Map;

public interface ComponentCustomAttributesDTO {
	Map<String, Object> getCustomAttributes();
}
