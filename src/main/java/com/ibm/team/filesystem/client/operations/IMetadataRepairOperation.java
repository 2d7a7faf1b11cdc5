/*
 * Adds no members; callers rely solely on the methods inherited from IFileSystemOperation.
 */
package com.ibm.team.filesystem.client.operations;

public interface IMetadataRepairOperation extends IFileSystemOperation {
	
}
