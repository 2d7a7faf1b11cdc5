// Stand-in for the file system common library: REST data type VersionableLockDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

public interface VersionableLockDTO {
	String getContributorItemId();
	void setContributorItemId(String value);
	String getVersionableItemId();
	void setVersionableItemId(String value);
}
