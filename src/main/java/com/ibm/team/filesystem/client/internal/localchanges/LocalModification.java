/*
 * An in-place change of one versionable with no target parent: the constructor passes null, and
 * validateTargetParent is overridden so that null is not checked. The constructor rejects type
 * masks that do not fit the handle kind. File items and symbolic links take only bits 0x01 and
 * 0x20, folders only 0x20, and zero is refused for all three. For example, 0x21 passes for a file,
 * while 0x02 or 0 throws.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalModification extends LocalChange implements ILocalChange {

	private final int type;

	public LocalModification(LocalChangeContext context, IRelativeLocation path,
			IRelativeLocation originalPath, IVersionableHandle target,
			int type) {
		super(context, path, originalPath, target, null);
		
		// Ensure we have provided a valid combination of attributes
		if(target instanceof IFileItemHandle){
			if((type == 0) || ((type & ~0x21) != 0))
				throw new IllegalArgumentException(Integer.toString(type));
		}
		if(target instanceof ISymbolicLinkHandle){
			if((type == 0) || ((type & ~0x21) != 0))
				throw new IllegalArgumentException(Integer.toString(type));
		}
		if(target instanceof IFolderHandle){
			if((type == 0) || ((type & ~0x20) != 0))
				throw new IllegalArgumentException(Integer.toString(type));
		}
		this.type = type;
	}
	
	@Override
	protected void validateTargetParent(IFolderHandle targetParent, LocalChangeContext context, IRelativeLocation path, IRelativeLocation originalPath) {
		// Parent is not set for a modification
	}

	
	@Override
	public int getType() {
		return type;
	}
}
