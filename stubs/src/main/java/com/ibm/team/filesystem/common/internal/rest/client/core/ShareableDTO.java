// Stand-in for the file system common library: REST data type ShareableDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ShareableDTO {
	String getSandboxPath();
	void setSandboxPath(String value);
	PathDTO getRelativePath();
	void setRelativePath(PathDTO value);
}
