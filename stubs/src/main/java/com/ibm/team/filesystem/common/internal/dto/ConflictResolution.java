// Stand-in for the file system common library: how to resolve a conflict for servers of level 2 or below: where the item goes.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ConflictResolution {
	private IVersionableHandle item;
	private IFolderHandle parent;
	private String name;
	private int conflictType;

	public IVersionableHandle getItem() {
		return item;
	}

	public void setItem(IVersionableHandle item) {
		this.item = item;
	}

	public IFolderHandle getParent() {
		return parent;
	}

	public void setParent(IFolderHandle parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getConflictType() {
		return conflictType;
	}

	public void setConflictType(int conflictType) {
		this.conflictType = conflictType;
	}
}
