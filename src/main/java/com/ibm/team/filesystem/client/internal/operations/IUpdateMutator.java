package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.IFileSystemOperation;
import com.ibm.team.repository.common.UUID;

import java.util.Map;
import java.util.Set;

/**
 * Runs like any other file system operation. Keyword expansion is optional, because the default
 * implementation ignores the flag.
 */
public interface IUpdateMutator extends IFileSystemOperation {
	
	/**
	 * Specifies, per location and configuration, the items whose
	 * content should not be stored during the update
	 */
	void setSkipStoreContent(Map<ILocation, Map<ConfigurationFacade, Set<UUID>>> states);
	
	
	/**
	 * Specify whether the update operation should expand keywords.
	 * Does nothing by default.
	 * @param expandKeywords
	 */
	default void setExpandKeywords(boolean expandKeywords) {}
}
