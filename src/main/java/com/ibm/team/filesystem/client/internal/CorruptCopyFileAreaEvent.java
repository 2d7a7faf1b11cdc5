/*
 * Reports whether a copy file area is corrupt by pairing a corruption flag fixed at construction
 * with the root path read from the shared metadata object. Both values are only returned, never
 * changed.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaEvent;

import org.eclipse.core.runtime.IPath;

class CorruptCopyFileAreaEvent implements ICorruptCopyFileAreaEvent {

    final SharingMetadata2 sharingMetadata;
    private final boolean localCorrupt;

    CorruptCopyFileAreaEvent(SharingMetadata2 __sharingMetadata, boolean local) {
        sharingMetadata = __sharingMetadata;
        this.localCorrupt = local;
    }

    public boolean isCorrupt() {
        // Returns the flag passed to the constructor as local, unchanged.
        return this.localCorrupt;
    }

    public IPath getRoot() {
        // Reads cfaRoot on each call rather than at construction, so it reflects the metadata's
        // current root.
        return sharingMetadata.cfaRoot;
    }

}
