// Stand-in for the file system common library: REST data type ConfigurationWithUncheckedInChangesDTO.
package com.ibm.team.filesystem.common.internal.rest.client.core;

public interface ConfigurationWithUncheckedInChangesDTO {
	ConfigurationDescriptorDTO getConfiguration();
	void setConfiguration(ConfigurationDescriptorDTO value);
	int getChangeCount();
	void setChangeCount(int value);
}
