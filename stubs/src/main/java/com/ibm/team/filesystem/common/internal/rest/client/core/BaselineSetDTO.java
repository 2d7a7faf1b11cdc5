// Stand-in for the file system common library: REST data type BaselineSetDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface BaselineSetDTO {
	String getRepositoryId();
	void setRepositoryId(String value);
	List<String> getBaselineItemIds();
	String getComment();
	void setComment(String value);
	long getCreationDate();
	void setCreationDate(long value);
	String getCreatorContributorItemId();
	void setCreatorContributorItemId(String value);
	String getItemId();
	void setItemId(String value);
	long getModifiedDate();
	void setModifiedDate(long value);
	String getModifierContributorItemId();
	void setModifierContributorItemId(String value);
	String getName();
	void setName(String value);
	String getOwnerWorkspaceItemId();
	void setOwnerWorkspaceItemId(String value);
	String getRepositoryURL();
	void setRepositoryURL(String value);
}
