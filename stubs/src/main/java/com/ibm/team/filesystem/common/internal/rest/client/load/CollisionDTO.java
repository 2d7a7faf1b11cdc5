// Stand-in for the file system common library: REST data type CollisionDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import java.util.List;

public interface CollisionDTO {
	boolean isCollidedWithExistingShare();
	void setCollidedWithExistingShare(boolean value);
	PathDTO getPath();
	void setPath(PathDTO value);
	String getDetail();
	void setDetail(String value);
	boolean isCollidedWithExistingContent();
	void setCollidedWithExistingContent(boolean value);
	List<LoadLocationDTO> getLoadLocations();
}
