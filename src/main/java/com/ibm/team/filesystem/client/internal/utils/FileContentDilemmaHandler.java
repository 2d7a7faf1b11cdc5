package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;

/**
 * Default Dilemma Handler for file content operations detects deleted content.
 *
 */
public class FileContentDilemmaHandler extends DilemmaHandler {
	
	private static FileContentDilemmaHandler instance;
	
	/**
	 * Lazily created without synchronization, so concurrent first calls may create separate
	 * instances.
	 */
	public static FileContentDilemmaHandler getDefault(){
		if (instance == null){
			instance = new FileContentDilemmaHandler();
		}
		return instance;
	}
	
	protected FileContentDilemmaHandler(){
	}
	
	/**
	 * The return code is read by FileContentInputStream: 0 substitutes empty deleted content, 1
	 * cancels, and any other value, including 2, rethrows as an IOException.
	 */
	public int versionedContentDeleted(IFileItemHandle item, IFileContent content) {
		// Returning 0 instead allows operation as if deleted content is empty.
		return 2;
	}
}
