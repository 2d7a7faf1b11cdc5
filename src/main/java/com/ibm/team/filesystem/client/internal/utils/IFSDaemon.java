package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.internal.PlatformDetector;

/**
 * A running file system daemon, as seen by the registry.
 */
public interface IFSDaemon {
    /**
     * @return The daemon registry associated with this daemon, or <code>null</code>
     *         if this daemon is not currently registered.
     */
    IDaemonRegistry getDaemonRegistry();

    /**
     * Get the port bound by this daemon.
     *
     * @return Returns the port.
     */
    int getPort();

    /**
     * Get the unique key.
     *
     * @return Returns the key.
     */
    String getKey();

    /**
     * @return A UUID uniquely identifying this daemon process (regardless of
     *         whether it is registered or not).
     */
    String getProcessUuid();

    /**
     * The launcher type that the platform detection reported for this daemon.
     */
    public PlatformDetector.LauncherType getLauncherType();
}
