// Stand-in for the file system common library: REST data type PageDescriptorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface PageDescriptorDTO {
	String getRepositoryURI();
	void setRepositoryURI(String value);
	String getWorkspaceID();
	void setWorkspaceID(String value);
	String getComponentID();
	void setComponentID(String value);
	int getMaxPageSize();
	void setMaxPageSize(int value);
	long getStartIndex();
	void setStartIndex(long value);
	long getTotalSize();
	void setTotalSize(long value);
	long getSyncTime();
	void setSyncTime(long value);
}
