package com.ibm.team.filesystem.client.internal;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * Identifies a share by its root item together with its connection and component.
 */
class SharingMetadata2$ShareRoot {
    SharingMetadata2$ConnectionComponent cc;
    private IVersionableHandle root;
    
    public SharingMetadata2$ShareRoot(IVersionableHandle root, IComponentHandle component, IContextHandle context) {
        this.cc = new SharingMetadata2$ConnectionComponent(context, component);
        this.root = root;
    }
   
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SharingMetadata2$ShareRoot)) return false;
        SharingMetadata2$ShareRoot o = (SharingMetadata2$ShareRoot)obj;
        // Only item ids are compared, so two handles to different states of the same root count as
        // the same share.
        if (root.sameItemId(o.root) && o.cc.equals(cc)) return true;
        return false;
    }
    
    @Override
    public int hashCode() {
        // It hashes only the item id, consistent with equals ignoring the state id.
        return root.getItemId().hashCode() ^ cc.hashCode();
    }
}
