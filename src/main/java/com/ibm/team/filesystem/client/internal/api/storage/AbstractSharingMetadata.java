/*
 * Base implementation of the sharing-metadata interface with default behaviour: no
 * sandbox-listener event is ever recorded, and paging size and clearing are rejected unless a
 * subclass overrides them.
 */
package com.ibm.team.filesystem.client.internal.api.storage;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;

import java.util.Date;

public abstract class AbstractSharingMetadata implements ISharingMetadata {

    @Override
    public Date getLastSandboxListenerEvent() throws FileSystemException {
        // The epoch (zero milliseconds) is returned, so any real event date compares as later than
        // this one.
        return new Date(0l);
    }

    /**
     * The date is discarded, so getLastSandboxListenerEvent keeps returning the epoch.
     */
    @Override
    public void markSandboxListenerEvent(Date date) throws FileSystemException {
    }

    @Override
    public void setPagingSize(int pagingSize) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPagingSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() throws FileSystemException {
        throw new UnsupportedOperationException();
    }
}
