// Stand-in for the file system common library: REST data type BaselineDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface BaselineDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	BaselineHierarchyDTO getHierarchy();
	void setHierarchy(BaselineHierarchyDTO value);
	String getComment();
	void setComment(String value);
	String getComponentItemId();
	void setComponentItemId(String value);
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
	String getTags();
	void setTags(String value);
}
