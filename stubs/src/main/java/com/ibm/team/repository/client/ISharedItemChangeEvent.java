// Stand-in for the repository client library: a change of the shared state of an item.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.IItem;

public interface ISharedItemChangeEvent {
	/** @return the state known before, or null if the item was not known */
	IItem getBeforeState();

	/** @return the state known now, or null if the item was deleted */
	IItem getAfterState();
}
