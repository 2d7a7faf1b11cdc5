// Stand-in for the file system common library: REST data type ContributorNameDTO.
package com.ibm.team.filesystem.common.internal.rest.client.locks;

public interface ContributorNameDTO {
	String getContributorItemId();
	void setContributorItemId(String value);
	boolean isCurrentUser();
	void setCurrentUser(boolean value);
	String getName();
	void setName(String value);
	String getUserId();
	void setUserId(String value);
}
