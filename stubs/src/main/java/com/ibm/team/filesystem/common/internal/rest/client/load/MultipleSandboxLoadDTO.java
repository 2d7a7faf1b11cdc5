// Stand-in for the file system common library: REST data type MultipleSandboxLoadDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import java.util.List;

public interface MultipleSandboxLoadDTO {
	ConfigurationDescriptorDTO getConfiguration();
	void setConfiguration(ConfigurationDescriptorDTO value);
	List<String> getSandboxes();
	List<LoadLocationDTO> getLoadLocations();
	String getRemoteLoadConflictHostName();
	void setRemoteLoadConflictHostName(String value);
	String getRemoteLoadConflictPath();
	void setRemoteLoadConflictPath(String value);
	String getRemoteLoadConflictWorkspaceName();
	void setRemoteLoadConflictWorkspaceName(String value);
}
