/*
 * Holds one share, fixed at construction, and returns it through the out-of-sync interface's
 * single getter.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;

public class ShareOutOfSync implements IShareOutOfSync {

    private final IShare share;

    public ShareOutOfSync(IShare share) {
        this.share = share;
    }

    public IShare getShare() {
        return this.share;
    }

}
