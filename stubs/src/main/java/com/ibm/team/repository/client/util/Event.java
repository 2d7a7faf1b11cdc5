// Stand-in for the repository client library: the base of events, keeping their source and type.
package com.ibm.team.repository.client.util;

import java.io.Serializable;

public class Event implements IEvent, Serializable {
	private static final long serialVersionUID = 1L;

	private final transient IEventSource eventSource;
	private final String eventType;

	public Event(IEventSource eventSource, String eventType) {
		this.eventSource = eventSource;
		this.eventType = eventType;
	}

	public IEventSource getEventSource() {
		return eventSource;
	}

	public String getEventType() {
		return eventType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '[' + eventType + ']';
	}
}
