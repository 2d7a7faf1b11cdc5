package com.ibm.team.filesystem.client;

import java.util.Map;

/**
 * Metadata properties about a file system tracked item (file or folder).
 * 
 */
public interface IMetadataProperties {
	/**
	 * @return Currently registered non-transient properties.
	 */
	public Map<String, String> getCurrentProperties();
	/**
	 * @return Originally registered non-transient properties.
	 */
	public Map<String, String> getOriginalProperties();
}
