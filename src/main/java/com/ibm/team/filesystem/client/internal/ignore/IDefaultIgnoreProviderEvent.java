package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IShareable;

/**
 * IIgnoreEvent for the .jazzignore file
 */
public interface IDefaultIgnoreProviderEvent extends IIgnoreEvent {
	
	/**
	 * The file that was changed
	 */
	public IShareable getIgnoreFile();
}
