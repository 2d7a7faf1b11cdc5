package com.ibm.team.filesystem.client.rest;

import com.ibm.team.filesystem.common.internal.rest.debug.core.MetronomeRootDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.PlatformInformationDTO;
import com.ibm.team.filesystem.common.internal.rest.debug.core.StatisticsDTO;

/**
 * Client for the debug REST service. The CTX_ constants name statistic categories and the STAT_
 * constants name subcategories within them, such as "Closed" under "Connection".
 */
public interface IDebugRestClient {
    
    /** Stat category for connections */
    String CTX_CONNECTIONS = "Connection";

    /** Stat category for requests */
    String CTX_REQUEST_RECEIVED = "Received Request";

    /** Stat category for notifications */
    String CTX_NOTIFICATION = "Notification";

    /** Stat subcategory for when a connection is closed/lost */
    String STAT_CLOSED = "Closed";

    /** Stat subcategory for when a connection is established */
    String STAT_OPENED = "Opened";

    void postInstall();
    
    /**
     * Return statistics being monitored by Metronome_Root.
     */
    MetronomeRootDTO getMetronomeStatistics();
    
    /**
     * Return statistics being stored in PlatformStatistics
     */
    StatisticsDTO getStatistics();
    
    /**
     * Return the debug information for the platform
     */
    PlatformInformationDTO getDebugInformation();
}
