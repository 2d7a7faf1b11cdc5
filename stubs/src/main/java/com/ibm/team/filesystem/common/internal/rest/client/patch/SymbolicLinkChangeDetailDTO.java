// Stand-in for the file system common library: REST data type SymbolicLinkChangeDetailDTO.
package com.ibm.team.filesystem.common.internal.rest.client.patch;

public interface SymbolicLinkChangeDetailDTO extends ChangeDetailDTO {
	boolean isAfterDirectory();
	void setAfterDirectory(boolean value);
	String getAfterTarget();
	void setAfterTarget(String value);
	boolean isBeforeDirectory();
	void setBeforeDirectory(boolean value);
	String getBeforeTarget();
	void setBeforeTarget(String value);
}
