// Stand-in for the file system common library: REST data type ComponentHierarchyDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface ComponentHierarchyDTO {
	boolean isRoot();
	void setRoot(boolean value);
	boolean isInWorkspace();
	void setInWorkspace(boolean value);
	boolean isAccessible();
	void setAccessible(boolean value);
	String getComponentItemId();
	void setComponentItemId(String value);
	List<String> getAncestorPath();
	List<ComponentHierarchyDTO> getSubcomponents();
	boolean isBranchContainsCycles();
	void setBranchContainsCycles(boolean value);
	boolean isInCycle();
	void setInCycle(boolean value);
	String getName();
	void setName(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
