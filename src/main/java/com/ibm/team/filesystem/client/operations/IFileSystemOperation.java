package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation which runs against a file system
 */
public interface IFileSystemOperation {

	/**
	 * Runs this operation.
	 * @param monitor the monitor to report changes to
	 */
	public void run(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	
	/**
	 * Set a file content merger.
	 * @param fileContentMerger the merger class.
	 */
	public void setFileContentMerger(IFileContentMerger fileContentMerger);
	
	/**
	 * Set a file content merger from a file rule set
	 * @param filePath relative file path to match
	 * @param stateId the local state ID of the file on disk which
	 * could be different from the version ID of the file in the repository
	 * @param fileContentType content type of the file
	 */
	public void setFileContentMerger(String filePath, String stateId, String fileContentType);
	
	/**
	 * Gets the file content merger
	 */
	public IFileContentMerger getFileContentMerger();
}
