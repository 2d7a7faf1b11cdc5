// Stand-in for the file system common library: REST data type CustomAttributesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import java.util.Map;

public interface CustomAttributesDTO {
	String getFullPath();
	void setFullPath(String value);
	Map<String, String> getCustomAttributes();
	String getItemId();
	void setItemId(String value);
}
