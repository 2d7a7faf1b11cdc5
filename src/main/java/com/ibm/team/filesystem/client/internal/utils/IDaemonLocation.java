package com.ibm.team.filesystem.client.internal.utils;

/**
 * Where a daemon can be reached: its port and its access key.
 */
public interface IDaemonLocation {
    /**
     * @return The port used by this registered daemon.
     */
    public int getPort();

    /**
     * @return The key used for access to this daemon.
     */
    public String getKey();
}
