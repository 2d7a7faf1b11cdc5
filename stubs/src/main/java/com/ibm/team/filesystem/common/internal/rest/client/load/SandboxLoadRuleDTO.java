// Stand-in for the file system common library: REST data type SandboxLoadRuleDTO.
package com.ibm.team.filesystem.common.internal.rest.client.load;

import com.ibm.team.filesystem.common.internal.rest.client.core.ConnectionDescriptorDTO;

public interface SandboxLoadRuleDTO {
	String getRule();
	void setRule(String value);
	ConnectionDescriptorDTO getConnection();
	void setConnection(ConnectionDescriptorDTO value);
}
