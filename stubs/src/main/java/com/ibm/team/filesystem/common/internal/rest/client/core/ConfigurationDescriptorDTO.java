// Stand-in for the file system common library: REST data type ConfigurationDescriptorDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConfigurationDescriptorDTO {
	ConnectionDescriptorDTO getConnection();
	void setConnection(ConnectionDescriptorDTO value);
	String getComponentItemId();
	void setComponentItemId(String value);
}
