// Stand-in for the file system common library: a change of one versionable that conflicts with the workspace.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionableHandle;

import java.util.List;

public interface ILogicalConflict extends ILogicalChange {
	/**
	 * @return 1 add-add, 2 add-delete, 3 delete-add, 4 delete-move, 5 delete-modify, 6 move-move, 7
	 *         move-add, 8 move-delete, 9 modify-modify, 10 modify-delete, 11 unknown
	 */
	int conflictType();

	/** @return the versionables in the way of the change */
	List<IVersionableHandle> conflictingItems();
}
