// Stand-in for the file system common library: REST data type MimeTypeErrorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;

public interface MimeTypeErrorDTO {
	PathDTO getFileName();
	void setFileName(PathDTO value);
	ShareDTO getShare();
	void setShare(ShareDTO value);
	String getMimeType();
	void setMimeType(String value);
}
