// Stand-in for the repository common library: a reference to an item, and to one of its states.
package com.ibm.team.repository.common;

public interface IItemHandle {
	UUID getItemId();

	/** @return the state this handle refers to, or null when it refers to the item only */
	UUID getStateId();

	boolean hasStateId();

	IItemType getItemType();

	/** @return the repository the handle came from, or null */
	Object getOrigin();

	boolean sameItemId(IItemHandle other);

	boolean sameStateId(IItemHandle other);

	/** @return true when this is an item holding its full state, not only a handle */
	boolean hasFullState();

	/** @return a handle to the item, with no state id */
	IItemHandle getItemHandle();

	/** @return a handle to the item and this state */
	IItemHandle getStateHandle();
}
