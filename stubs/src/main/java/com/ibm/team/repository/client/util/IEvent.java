// Stand-in for the repository client library: an event of an event source.
package com.ibm.team.repository.client.util;

public interface IEvent {
	IEventSource getEventSource();

	/** @return the kind of the event; listeners registered for it receive it */
	String getEventType();
}
