// Stand-in for the file system common library: REST data type ChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface ChangeDetailDTO {
	String getId();
	void setId(String value);
	String getKind();
	void setKind(String value);
	String getPortChangeId();
	void setPortChangeId(String value);
	boolean isResolved();
	void setResolved(boolean value);
}
