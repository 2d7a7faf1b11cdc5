// Stand-in for the file system common library: REST data type ChangeSetDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ChangeSetDTO {
	String getComment();
	void setComment(String value);
	String getItemId();
	void setItemId(String value);
	long getLastChangeDate();
	void setLastChangeDate(long value);
}
