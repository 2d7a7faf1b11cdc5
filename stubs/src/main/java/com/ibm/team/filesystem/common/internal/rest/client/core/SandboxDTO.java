// Stand-in for the file system common library: REST data type SandboxDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

import java.util.List;

public interface SandboxDTO {
	String getSandboxPath();
	void setSandboxPath(String value);
	boolean isCaseSensitive();
	void setCaseSensitive(boolean value);
	boolean isCorrupted();
	void setCorrupted(boolean value);
	boolean isSandboxListening();
	void setSandboxListening(boolean value);
	List<ShareDTO> getAllShares();
}
