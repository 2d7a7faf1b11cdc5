package com.ibm.team.filesystem.client.internal.localchanges;

import java.util.List;

/**
 * Listener to changes in context/component pairs.
 */
public interface ILocalConflictListener {

    /**
     * Receives a batch of events at once, one per affected context/component pair.
     */
    void handleLocalConflictChanges(List<ILocalConflictChangeEvent> events);
}
