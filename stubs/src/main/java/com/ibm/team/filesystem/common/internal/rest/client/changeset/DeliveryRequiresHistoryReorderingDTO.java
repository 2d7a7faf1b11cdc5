// Stand-in for the file system common library: REST data type DeliveryRequiresHistoryReorderingDTO.
package com.ibm.team.filesystem.common.internal.rest.client.changeset;

public interface DeliveryRequiresHistoryReorderingDTO {
	String getComponentItemId();
	void setComponentItemId(String value);
	String getTargetWorkspaceItemId();
	void setTargetWorkspaceItemId(String value);
	String getWorkspaceItemId();
	void setWorkspaceItemId(String value);
}
