// Stand-in for the repository common library: an item with its full state.
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {
	/** @return a copy of this item that may be changed and saved as a new state */
	IItem getWorkingCopy();
}
