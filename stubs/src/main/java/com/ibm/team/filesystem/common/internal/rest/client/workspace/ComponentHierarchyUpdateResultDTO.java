// Stand-in for the file system common library: REST data type ComponentHierarchyUpdateResultDTO.
package com.ibm.team.filesystem.common.internal.rest.client.workspace;

import java.util.List;

public interface ComponentHierarchyUpdateResultDTO {
	List<String> getUpdatedChildrenItemIds();
	String getAffectedChangeSetItemId();
	void setAffectedChangeSetItemId(String value);
}
