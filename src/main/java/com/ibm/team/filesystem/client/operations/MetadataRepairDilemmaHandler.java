package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;

import org.eclipse.core.runtime.IStatus;

/**
 * DilemmaHandler to present choices for how to proceed with metadata repair
 *
 * <p>Access to this class should be through {@link #getDefault()}.</p>
 *
 * @see IRepairMetadataOperation
 */
public class MetadataRepairDilemmaHandler extends DilemmaHandler {

	private static MetadataRepairDilemmaHandler instance;

	/**
	 * Lazily created without synchronization, so concurrent first calls can create separate
	 * instances.
	 */
	public static MetadataRepairDilemmaHandler getDefault() {
		if (instance == null) {
			instance = new MetadataRepairDilemmaHandler();
		}
		return instance;
	}

	protected MetadataRepairDilemmaHandler() {}

	/**
	 * No metadata descriptors found
	 */
	public void noDescriptorsFound() {
	}

	/**
	 * Some errors occurred while writing repaired content back
	 *
	 * @param status
	 * @return {@link DilemmaHandler#CANCEL} to abort operation
	 * @throws FileSystemException
	 */
	public int ignoredErrors(IStatus status) throws FileSystemException {
		// Cancels by default when writing repaired content hits errors.
		return 2;
	}
}
