/*
 * Source half of a move, linked to a LocalMoveTo through setCounterpart after construction.
 * getNode and getResultingPath read from the counterpart, so the pair must be linked before they
 * are called. getType ORs 0x10 into a mask limited to bits 0x01 and 0x20, so 0x01 gives 0x11.
 * equals compares counterparts, while counterpartEquals uses LocalChange equality, so each half
 * can check the other without looping back.
 */
package com.ibm.team.filesystem.client.internal.localchanges;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class LocalMoveFrom extends LocalChange implements ILocalChange {

	private LocalMoveTo counterpart;
	private final int type;
	
	public LocalMoveFrom(LocalChangeContext context, IRelativeLocation path, IRelativeLocation originalPath, IVersionableHandle moved, IFolderHandle targetParent, int type) {
		super(context, path, originalPath, moved, targetParent);
		if((type & ~0x21) != 0)
			throw new IllegalArgumentException(Integer.toString(type));
		
		this.type = type;
	}

	public int getType() {
		return 0x10 | type;
	}

	public ILocalChange getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(LocalMoveTo counterpart) {
		this.counterpart = counterpart;
	}

	LocalChangeNode getNode() {
		return counterpart.getNode();
	}

	public IRelativeLocation getResultingPath() {
		return counterpart.getResultingPath();
	}
	
	public boolean counterpartEquals(ILocalChange otherCounterpart) {
		// Need to compare against the super class since this is a different hierarchy
		return super.equals(otherCounterpart);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof LocalChange) {
			if (counterpart.equals(((LocalChange)o).getCounterpart())) {
				return true;
			}
		}
		return false;
	}
}
