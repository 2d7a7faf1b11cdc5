// Stand-in for the file system common library: REST data type BaselineHierarchyDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface BaselineHierarchyDTO {
	boolean isRoot();
	void setRoot(boolean value);
	String getRepositoryId();
	void setRepositoryId(String value);
	boolean isAccessible();
	void setAccessible(boolean value);
	String getComponentItemId();
	void setComponentItemId(String value);
	List<String> getAncestorPath();
	List<BaselineHierarchyDTO> getSubbaselines();
	boolean isBranchContainsCycles();
	void setBranchContainsCycles(boolean value);
	String getComment();
	void setComment(String value);
	String getComponentName();
	void setComponentName(String value);
	long getCreationDate();
	void setCreationDate(long value);
	String getCreatorContributorItemId();
	void setCreatorContributorItemId(String value);
	String getCreatorContributorName();
	void setCreatorContributorName(String value);
	int getId();
	void setId(int value);
	boolean isInCycle();
	void setInCycle(boolean value);
	String getItemId();
	void setItemId(String value);
	long getModifiedDate();
	void setModifiedDate(long value);
	String getModifierContributorItemId();
	void setModifierContributorItemId(String value);
	String getModifierContributorName();
	void setModifierContributorName(String value);
	String getName();
	void setName(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
}
