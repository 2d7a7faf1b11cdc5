/*
 * Default storage-manager behaviour for subclasses: no sandbox listener, nothing reported for
 * refresh, no sandbox storage created and no Eclipse project creation.
 */
package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.internal.ISandboxListener;
import com.ibm.team.filesystem.client.internal.IStorageManager;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractStorageManager implements IStorageManager {

    @Override
    public ISandboxListener getSandboxListener() {
        return null;
    }

    @Override
    public IShare[] findSharesToRefresh(Date lastKnownModification,
            IShare[] shares, IProgressMonitor monitor)
            throws FileSystemException {
        // Null is returned rather than an empty array, so callers of this default must handle
        // null.
        return null;
    }

    @Override
    public void createSandboxStorage(ILocation sandbox)
            throws FileSystemException {
    }

    @Override
    public boolean canCreateEclipseProjects() {
        return false;
    }

}
