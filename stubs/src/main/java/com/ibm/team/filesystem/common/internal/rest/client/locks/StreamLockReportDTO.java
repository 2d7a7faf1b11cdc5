// Stand-in for the file system common library: REST data type StreamLockReportDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

import java.util.List;

public interface StreamLockReportDTO {
	List<ComponentLockReportDTO> getComponentLockReports();
	String getStreamItemId();
	void setStreamItemId(String value);
	String getStreamName();
	void setStreamName(String value);
}
