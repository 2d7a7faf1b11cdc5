/*
 * Represents deleting a file, keeping both its old path and its parent handle. It reports change
 * type 4 and has no resulting path.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.scm.common.IFolderHandle;

import com.ibm.team.filesystem.client.IRelativeLocation;

public class LocalFileDeletion extends LocalChange implements ILocalChange {

	public LocalFileDeletion(
		LocalChangeContext context,
		IRelativeLocation targetParent,
		IRelativeLocation targetPath,
		IFileItemHandle targetHandle,
		IFolderHandle targetParentHandle
	) {
		super(context, targetParent, targetPath, targetHandle, targetParentHandle);
	}
	
	/**
	 * Same value as LocalFolderDeletion returns, so the type alone does not tell a file deletion
	 * from a folder deletion.
	 */
	public int getType() {
		return 4;
	}

	@Override
	public IRelativeLocation getResultingPath() {
		return null;
	}

}
