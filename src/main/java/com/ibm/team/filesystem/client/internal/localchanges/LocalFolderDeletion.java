/*
 * Represents deleting a folder, mirroring LocalFileDeletion with folder handles. It reports type 4
 * and overrides the resulting path to null.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.scm.common.IFolderHandle;

import com.ibm.team.filesystem.client.IRelativeLocation;

public class LocalFolderDeletion extends LocalChange {

	public LocalFolderDeletion(
		LocalChangeContext context,
		IRelativeLocation targetParent,
		IRelativeLocation targetPath,
		IFolderHandle targetHandle,
		IFolderHandle targetParentHandle
	) {
		super(context, targetParent, targetPath, targetHandle, targetParentHandle);
	}
	
	public int getType() {
		return 4;
	}

	/**
	 * Null replaces whatever path the base class would give.
	 */
	@Override
	public IRelativeLocation getResultingPath() {
		return null;
	}

}
