// Stand-in for the file system common library: REST data type ResourcePropertiesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.Map;

public interface ResourcePropertiesDTO {
	String getItemId();
	void setItemId(String value);
	boolean isRemote();
	void setRemote(boolean value);
	String getVersionableItemType();
	void setVersionableItemType(String value);
	PermissionsContextDTO getPermissionsContext();
	void setPermissionsContext(PermissionsContextDTO value);
	String getFullPath();
	void setFullPath(String value);
	ShareableDTO getPath();
	void setPath(ShareableDTO value);
	boolean isLocal();
	void setLocal(boolean value);
	boolean isShared();
	void setShared(boolean value);
	ShareDTO getShare();
	void setShare(ShareDTO value);
	boolean isIgnored();
	void setIgnored(boolean value);
	boolean isDirty();
	void setDirty(boolean value);
	FilePropertiesDTO getFileProperties();
	void setFileProperties(FilePropertiesDTO value);
	SymlinkPropertiesDTO getSymlinkProperties();
	void setSymlinkProperties(SymlinkPropertiesDTO value);
	Map<String, String> getUserProperties();
	PathDTO getRemotePath();
	void setRemotePath(PathDTO value);
	IgnoreReasonDTO getIgnoreReason();
	void setIgnoreReason(IgnoreReasonDTO value);
	String getStateId();
	void setStateId(String value);
}
