/*
 * Holds one sharing descriptor together with a path. All three fields are final and set only by
 * the constructor, so each getter returns exactly what was passed in.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ISharingDescriptor;

import org.eclipse.core.runtime.IPath;

class DescriptorPath implements ISharingMetadata$ISharingDescriptorPath {

    final SharingMetadata2 sharingMetadata;
    private final ISharingDescriptor desc;
    private final IPath dPath;

    /**
     * No checks are made, so null descriptor or path values are stored and returned as given.
     */
    DescriptorPath(SharingMetadata2 __sharingMetadata, ISharingDescriptor desc, IPath dPath) {
        sharingMetadata = __sharingMetadata;
        this.desc = desc;
        this.dPath = dPath;
    }

    public ISharingDescriptor getDescriptor() {
        return this.desc;
    }

    public IPath getPath() {
        return this.dPath;
    }

}
