// Stand-in for the file system common library: a change of one versionable in a conflict report, as the file system sees it.
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.List;

public interface ILogicalChange {
	/** @return 1 for a conflict, 2 for a change merged automatically, 3 for an incidental change */
	int kind();

	/**
	 * @param changeType
	 *            bits: 1 addition, 2 deletion, 4 modification, 8 move, 16 property change, 32 change
	 *            of an item the user cannot read
	 * @return true if the change has any of the bits
	 */
	boolean isChangeType(int changeType);

	/** @return true if the change modifies any of the given kinds of the versionable's state (bits) */
	boolean isModificationChange(int modificationType);

	IVersionableHandle item();

	IComponentHandle component();

	/** @return the folder the item ends up in */
	IFolderHandle parent();

	/** @return the state before, or null for an addition */
	IVersionableHandle beforeState();

	/** @return the state after, or null for a deletion */
	IVersionableHandle afterState();

	/** @return the path segments before the change */
	String[] getPathHint();

	/** @return the path segments after the change, or null if it does not move the item */
	String[] getNewPathHint();

	/** @return the folders from the root down to the item before the change, with their names */
	List<INameItemPair> getAncestorPathHint();

	/** @return the folders from the root down to the item after the change, with their names */
	List<INameItemPair> getNewAncestorPathHint();
}
