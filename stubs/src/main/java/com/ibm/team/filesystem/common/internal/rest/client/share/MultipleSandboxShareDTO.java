// Stand-in for the file system common library: REST data type MultipleSandboxShareDTO.
package com.ibm.team.filesystem.common.internal.rest.client.share;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConfigurationDescriptorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.List;

public interface MultipleSandboxShareDTO {
	ConfigurationDescriptorDTO getConfiguration();
	void setConfiguration(ConfigurationDescriptorDTO value);
	List<String> getSandboxes();
	List<ShareableDTO> getRoots();
}
