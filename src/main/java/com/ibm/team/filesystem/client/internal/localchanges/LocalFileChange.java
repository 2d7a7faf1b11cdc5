package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.scm.common.IFolderHandle;

import com.ibm.team.filesystem.client.IRelativeLocation;

/**
 * A content or property change to a file that stays in place; its type is the bit mask given at
 * construction.
 */
public class LocalFileChange extends LocalChange implements ILocalChange {
	
	private final int type;


	public LocalFileChange(LocalChangeContext context, IRelativeLocation targetParent, IRelativeLocation targetPath, IFileItemHandle targetHandle, int changeType) {
		// No parent handle is passed, which is why validateTargetParent below does nothing.
		super(context, targetParent, targetPath, targetHandle, null);
		// Only the bits 0x01 and 0x20 are accepted, and at least one must be set
		if (changeType == 0 || ((changeType & ~0x21) != 0))
			throw new IllegalArgumentException(Integer.toString(changeType));
		this.type = changeType;
	}

	@Override
	protected void validateTargetParent(IFolderHandle targetParentHandle, LocalChangeContext context, IRelativeLocation targetActualParent, IRelativeLocation targetPath) {
		// The parent is not validated for a file change
	}

	public int getType() {
		return type;
	}

}
