// Stand-in for the file system common library: REST data type ResourcesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import java.util.List;

public interface ResourcesDTO {
	List<ResourcePropertiesDTO> getResourceProperties();
}
