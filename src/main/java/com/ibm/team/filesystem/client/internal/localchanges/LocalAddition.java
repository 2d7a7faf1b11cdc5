/*
 * A local change for a newly added item. It passes no original path, drops the base class's
 * state-id check because an added target has no state yet, and reports type 2, which prints as
 * ADDITION.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalAddition extends LocalChange {

	public LocalAddition(LocalChangeContext context, IRelativeLocation path, IVersionableHandle target, IFolderHandle targetParent) {
		super(context, path, null, target, targetParent);
	}
	
	protected void validateTargetState(IVersionableHandle target) {
		// target will not have a state for added items
	}

	public int getType() {
		return 2;
	}

}
