// Stand-in for the file system common library: REST data type ChangeSetCustomAttributesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import java.util.Map;

public interface ChangeSetCustomAttributesDTO {
	Map<String, Object> getCustomAttributes();
}
