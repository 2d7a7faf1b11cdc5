package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.api.storage.AbstractSharingMetadata;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;

/**
 * A factory for instances of {@link AbstractSharingMetadata}
 */
public interface ISharingMetadataFactory {
	/**
	 * Get the {@link AbstractSharingMetadata} available for the given sharing location 
	 * @param location The location for which to fetch sharing metadata
	 * @return The metadata, or null if no version of metadata could be found (usually
	 * because there is no metadata)
	 * @throws FileSystemException
	 */
	public AbstractSharingMetadata getSharingMetadata(ILocation location) throws FileSystemException;
	
	/**
	 * Check for the existence of version 2 sharing metadata
	 * @param location The location of the sandbox for which the metadata is being checked
	 * @return True if and only if version 2 sharing metadata exists at the given location
	 */
	public boolean hasSharingMetadata(ILocation location);
	
	/**
	 * Check for the existence of any version of sharing metadata
	 * @param location The location of the sandbox for which the metadata is being checked
	 * @return True if and only if any version of sharing metadata exists at the given location
	 */
	public boolean hasAnySharingMetadata(ILocation location);
	
	/**
	 * Check for the existence of old version sharing metadata
	 * @param location The location of the sandbox for which the metadata is being checked
	 * @return True if and only if the old version of sharing metadata exists at the given location
	 */
	public boolean hasOldSharingMetadata(ILocation location);
	
	/**
	 * Check for the existence of interim version sharing metadata
	 * @param location The location of the sandbox for which the metadata is being checked
	 * @return True if and only if the interim version of sharing metadata exists at the given location
	 */
	public boolean hasInterumSharingMetadata(ILocation location);

	/**
	 * Get an object that knows how to repair the provided sharing metadata
	 * @param location The location of the sandbox whose sharing metadata is being repaired
	 * @param dilemmaHandler The object that knows how to deal with a user if there are ambiguities
	 * in the repair
	 * @param repositoryResolver An object that can link additional repositories in order to repair metadata
	 * or null if metadata should be repaired without capitulating to OE-skewed situations
	 * @return The new operation
	 */
	public IMetadataRepairOperation getMetadataRepairOperation(ILocation location, MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver repositoryResolver);
	
	/**
	 * Get an object that knows how to validate the sharing metadata
	 * @param location The location of the sandbox
	 * @return The new operation
	 */
	public IMetadataValidateOperation getMetadataValidateOperation(ILocation location);
}
