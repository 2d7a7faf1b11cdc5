/*
 * Maps versionable handles to the three local resource kinds by their runtime handle type.
 */
package com.ibm.team.filesystem.client;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public enum ResourceType {
	FILE, FOLDER, SYMBOLIC_LINK;

	/**
	 * Tests file, then folder, then symbolic link handles. Any other type raises
	 * IllegalArgumentException, and so does null, because instanceof is false for null. For
	 * example, a folder handle yields FOLDER.
	 */
	public static ResourceType getResourceType(IVersionableHandle versionable) {
		ResourceType n;
		if (versionable instanceof IFileItemHandle) {
			n = FILE;
		} else if (versionable instanceof IFolderHandle) {
			n = FOLDER;
		} else if (versionable instanceof ISymbolicLinkHandle) {
			n = SYMBOLIC_LINK;
		} else {
			throw new IllegalArgumentException("Unexpected versionable type");
		}
		return n;
	}
}
