// Stand-in for the file system common library: REST data type LineDelimiterErrorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;

public interface LineDelimiterErrorDTO {
	PathDTO getFileName();
	void setFileName(PathDTO value);
	ShareDTO getShare();
	void setShare(ShareDTO value);
	String getReason();
	void setReason(String value);
	String getLineDelimiter();
	void setLineDelimiter(String value);
}
