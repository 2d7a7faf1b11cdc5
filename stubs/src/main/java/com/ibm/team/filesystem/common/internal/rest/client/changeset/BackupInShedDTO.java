// Stand-in for the file system common library: REST data type BackupInShedDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;

public interface BackupInShedDTO {
	ShareableDTO getShareable();
	void setShareable(ShareableDTO value);
	String getShedLocation();
	void setShedLocation(String value);
}
