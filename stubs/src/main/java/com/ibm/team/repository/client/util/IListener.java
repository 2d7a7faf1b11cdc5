// Stand-in for the repository client library: a listener receiving events in batches.
package com.ibm.team.repository.client.util;

import java.util.List;

public interface IListener {
	/** @param events the {@link IEvent}s queued since the last call, in order */
	void handleEvents(@SuppressWarnings("rawtypes") List events);
}
