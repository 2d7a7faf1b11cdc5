// Stand-in for the file system common library: REST data type ShareOverlapDTO.
package com.ibm.team.filesystem.common.internal.rest.client.share;

import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface ShareOverlapDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	ShareableDTO getRoot();
	void setRoot(ShareableDTO value);
	List<ShareableDTO> getOverlappingRoots();
	List<ShareDTO> getOverlappingShares();
	String getComponentItemId();
	void setComponentItemId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
