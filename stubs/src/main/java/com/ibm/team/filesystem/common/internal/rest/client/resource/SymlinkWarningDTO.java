// Stand-in for the file system common library: REST data type SymlinkWarningDTO.
package com.ibm.team.filesystem.common.internal.rest.client.resource;

public interface SymlinkWarningDTO {
	String getTarget();
	void setTarget(String value);
	String getLocation();
	void setLocation(String value);
	String getSandboxLocation();
	void setSandboxLocation(String value);
	String getType();
	void setType(String value);
}
