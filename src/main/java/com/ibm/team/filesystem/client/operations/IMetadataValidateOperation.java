/*
 * An operation configured with a dump flag and a PrintWriter, exposing an IStatus result through
 * getStatus.
 */
package com.ibm.team.filesystem.client.operations;

import java.io.PrintWriter;

import org.eclipse.core.runtime.IStatus;

public interface IMetadataValidateOperation extends IFileSystemOperation {

	public void setDump(boolean dump);
	
	public void setWriter(PrintWriter writer);
	
	public IStatus getStatus();
}
