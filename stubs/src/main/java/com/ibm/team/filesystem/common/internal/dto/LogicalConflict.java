// Stand-in for the file system common library: a change of one versionable that conflicts with the workspace.
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.List;

public class LogicalConflict extends LogicalChange implements ILogicalConflict {
	private int conflictType;
	private final List<IVersionableHandle> conflictingItems = new ArrayList<>();

	public int conflictType() {
		return conflictType;
	}

	public void setConflictType(int conflictType) {
		this.conflictType = conflictType;
	}

	public List<IVersionableHandle> conflictingItems() {
		return conflictingItems;
	}
}
