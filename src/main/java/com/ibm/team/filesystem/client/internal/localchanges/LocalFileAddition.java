/*
 * Represents adding a file under a known parent folder. It has no prior path, skips the base
 * class's target-state check, and reports change type 2.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import com.ibm.team.filesystem.client.IRelativeLocation;

public class LocalFileAddition extends LocalChange {

	public LocalFileAddition(
		LocalChangeContext context,
		IRelativeLocation targetParent,
		IFileItemHandle targetHandle,
		IFolderHandle targetParentHandle
	) {
		// Null is passed as the target path.
		super(context, targetParent, null, targetHandle, targetParentHandle);
	}
	
	@Override
	protected void validateTargetState(IVersionableHandle targetHandle) {
		// Additions skip target state validation
	}

	/**
	 * Same value as LocalFolderAddition returns.
	 */
	public int getType() {
		return 2;
	}

}
