/*
 * Destination half of a move, linked to its LocalMoveFrom through setCounterpart. It is built with
 * path as both its current and original path, but getOriginalPath returns the source half's
 * original path, so the link must be set first. getType ORs 8 into a mask limited to bits 0x01 and
 * 0x20, so 0x20 gives 0x28.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalMoveTo extends LocalChange {

	private LocalMoveFrom counterpart;
	private final int type;

	public LocalMoveTo(LocalChangeContext context, IRelativeLocation path, IVersionableHandle target, IFolderHandle targetParent, int type) {
		super(context, path, path, target, targetParent);
		if((type & ~0x21) != 0)
			throw new IllegalArgumentException(Integer.toString(type));

		this.type = type;
	}

	public int getType() {
		return 8 | type;
	}

	public IRelativeLocation getOriginalPath() {
		return getCounterpart().getOriginalPath();
	}

	public ILocalChange getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(LocalMoveFrom counterpart) {
		this.counterpart = counterpart;
	}

	public boolean equals(Object o) {
		if (super.equals(o)) {
			if (counterpart.counterpartEquals(((LocalMoveTo)o).getCounterpart())) {
				return true;
			}
		}
		return false;
	}

}
