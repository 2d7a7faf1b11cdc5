// Stand-in for the repository client library: told when shared item states change.
package com.ibm.team.repository.client;

import java.util.List;

public interface ISharedItemChangeListener {
	/** @param events the {@link ISharedItemChangeEvent}s */
	void itemsChanged(@SuppressWarnings("rawtypes") List events);
}
