// Stand-in for the source-control client library: an event telling that a workspace's change history changed.
package com.ibm.team.scm.client.events;

import com.ibm.team.repository.client.util.IEvent;

public interface IChangeHistoryEvent extends IEvent {
}
