/*
 * Describes a deletion as a local change with a fixed type of 4 and a null resulting path; all
 * other state is passed to LocalChange unchanged.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalDeletion extends LocalChange {

	public LocalDeletion(LocalChangeContext context, IRelativeLocation path, IRelativeLocation originalPath, IVersionableHandle target, IFolderHandle parent) {
		super(context, path, originalPath, target, parent);
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public IRelativeLocation getResultingPath() {
		return null;
	}

}
