/*
 * Represents adding a folder, mirroring LocalFileAddition but with a folder handle. It passes no
 * target path, skips target-state validation and reports type 2.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import com.ibm.team.filesystem.client.IRelativeLocation;

public class LocalFolderAddition extends LocalChange {

	public LocalFolderAddition(
		LocalChangeContext context,
		IRelativeLocation targetParent,
		IFolderHandle targetHandle,
		IFolderHandle targetParentHandle
	) {
		super(context, targetParent, null, targetHandle, targetParentHandle);
	}
	
	/**
	 * This empty override replaces the base class's target-state check.
	 */
	@Override
	protected void validateTargetState(IVersionableHandle targetHandle) {
		// Additions skip target state validation
	}

	public int getType() {
		return 2;
	}

}
