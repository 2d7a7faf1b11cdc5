package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.scm.common.IFolderHandle;

import org.eclipse.core.runtime.IPath;

/**
 * A locally deleted folder; type 4 matches a file deletion.
 */
public class LocalFolderDeletion extends LocalChange {

	public LocalFolderDeletion(
		LocalChangeContext context,
		IPath targetParent,
		IPath targetPath,
		IFolderHandle targetHandle,
		IFolderHandle targetParentHandle
	) {
		super(context, targetParent, targetPath, targetHandle, targetParentHandle);
	}
	
	public int getType() {
		return 4;
	}

	/**
	 * Null because the deleted folder has no path afterwards.
	 */
	@Override
	public IPath getResultingPath() {
		return null;
	}

}
