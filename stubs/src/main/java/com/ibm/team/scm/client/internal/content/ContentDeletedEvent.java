// Stand-in for the source-control client library: the event telling that versioned content was deleted from a repository.
package com.ibm.team.scm.client.internal.content;

import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IEventSource;

public class ContentDeletedEvent extends Event {
	private static final long serialVersionUID = 1L;

	public ContentDeletedEvent(IEventSource source, String eventType) {
		super(source, eventType);
	}
}
