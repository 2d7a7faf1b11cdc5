package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.FileLineDelimiter;

/**
 * Provides a mechanism for changing specific properties of a file.
 */
public interface IChangeFilePropertiesOperation extends IFileSystemOperation {

	/**
	 * Set the line delimiter property of the file.
	 * 
	 * @param shareable
	 *            represents the file that line delimiter value of which is to be
	 *            changed.
	 * @param lineDelimiter
	 *            value to set line delimiter of the file
	 */
	void setLineDelimiter(final IShareable shareable, final FileLineDelimiter lineDelimiter);

	/**
	 * Set the content type of the file.
	 * 
	 * @param shareable
	 *            represents the file that content type value of which is to be
	 *            changed.
	 * @param contentTypeId
	 *            value to set content type of the file
	 */
	void setContentType(final IShareable shareable, final String contentTypeId);

}
