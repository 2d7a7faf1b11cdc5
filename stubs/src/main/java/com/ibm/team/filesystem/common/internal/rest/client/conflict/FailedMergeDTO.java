// Stand-in for the file system common library: REST data type FailedMergeDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;

public interface FailedMergeDTO {
	String getVersionableItemType();
	void setVersionableItemType(String value);
	PathDTO getPath();
	void setPath(PathDTO value);
	boolean isUnknownContentType();
	void setUnknownContentType(boolean value);
	boolean isNoMergerForContentType();
	void setNoMergerForContentType(boolean value);
	String getComponentItemId();
	void setComponentItemId(String value);
	String getVersionableItemId();
	void setVersionableItemId(String value);
}
