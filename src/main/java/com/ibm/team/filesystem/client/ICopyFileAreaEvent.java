/*
 * Describes one change in a copy file area, giving the area root, a relative path and a
 * versionable alongside a reason code.
 */
package com.ibm.team.filesystem.client;

import com.ibm.team.scm.common.IVersionableHandle;

public interface ICopyFileAreaEvent {
    int SHARING_ADDED = 0x01;
    int SHARING_REMOVED = 0x02;
    int SHARING_STATE_UPDATED = 0x06;
    int COMPONENT_LOADED = 0x7;
    int COMPONENT_UNLOADED = 0x8;
    int COPY_FILE_AREA_REGISTERED = 0x9;
    int COPY_FILE_AREA_DEREGISTERED = 0xa;
    int SANDBOX_LISTENING_ENABLED = 0xb;
    int SANDBOX_LISTENING_DISABLED = 0xc;
    
    /**
     * The constants above are the reason values, and each one is distinct.
     */
    int getReason();
    
    ILocation getCopyFileAreaRoot();
    
    IRelativeLocation getPath();
    
    IVersionableHandle getVersionable();
}
