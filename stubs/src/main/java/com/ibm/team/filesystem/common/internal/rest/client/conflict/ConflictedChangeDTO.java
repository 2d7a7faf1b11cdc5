// Stand-in for the file system common library: REST data type ConflictedChangeDTO.
package com.ibm.team.filesystem.common.internal.rest.client.conflict;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;

public interface ConflictedChangeDTO {
	String getConflictType();
	void setConflictType(String value);
	String getKind();
	void setKind(String value);
	String getComponentItemId();
	void setComponentItemId(String value);
	PathDTO getPath();
	void setPath(PathDTO value);
	String getVersionableItemId();
	void setVersionableItemId(String value);
	String getVersionableItemType();
	void setVersionableItemType(String value);
}
