// Stand-in for the file system common library: REST data type ConfigurationWithUncheckedInChanges2DTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConfigurationWithUncheckedInChanges2DTO {
	ConfigurationDescriptor2DTO getConfiguration();
	void setConfiguration(ConfigurationDescriptor2DTO value);
	int getChangeCount();
	void setChangeCount(int value);
}
