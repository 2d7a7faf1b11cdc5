// Stand-in for the file system common library: REST data type RelatedArtifactsDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import java.util.List;

public interface RelatedArtifactsDTO {
	List<OslcFileLinkDTO> getRelatedArtifacts();
}
