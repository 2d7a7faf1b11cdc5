/*
 * An upload failure that adds the file's line delimiter and a read-write flag for forcing
 * consistent delimiters.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.common.FileLineDelimiter;

public interface ILineDelimiterUploadFailure extends IUploadFailure {
	
	public FileLineDelimiter getLineDelimiter();
	
	public boolean isForceConsistentDelimiters();
	
	public void setForceConsistentDelimiters(boolean consistent);

}
