// Stand-in for the repository client library: something listeners can register with, by event category.
package com.ibm.team.repository.client.util;

public interface IEventSource {
	void addGenericListener(Object category, IListener listener);

	void removeGenericListener(Object category, IListener listener);

	/** Removes the listener from every category. */
	void purgeGenericListener(IListener listener);
}
