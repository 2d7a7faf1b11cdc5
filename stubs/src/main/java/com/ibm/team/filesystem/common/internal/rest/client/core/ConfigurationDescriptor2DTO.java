// Stand-in for the file system common library: REST data type ConfigurationDescriptor2DTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConfigurationDescriptor2DTO {
	ConnectionDescriptor2DTO getConnection();
	void setConnection(ConnectionDescriptor2DTO value);
	String getComponentItemId();
	void setComponentItemId(String value);
}
