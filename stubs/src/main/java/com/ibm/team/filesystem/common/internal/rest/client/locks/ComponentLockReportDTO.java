// Stand-in for the file system common library: REST data type ComponentLockReportDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

import java.util.List;

public interface ComponentLockReportDTO {
	List<VersionableLockDTO> getVersionableLocks();
	String getComponentItemId();
	void setComponentItemId(String value);
}
