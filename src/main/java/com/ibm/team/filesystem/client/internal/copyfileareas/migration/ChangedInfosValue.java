/*
 * Serializable pair of flags built by the changed-infos validator: the first constructor argument,
 * taken from the path-changed byte, is returned by isInverseMapChanged, and the second, from the
 * content-changed byte, by isForwardMapChanged.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.migration;

import java.io.Serializable;

public class ChangedInfosValue implements Serializable {
    private static final long serialVersionUID = -3932486717350706569L;
    protected boolean isInverseMapChanged;
    protected boolean isForwardMapChanged;

    public ChangedInfosValue(boolean isInverseMapChanged, boolean isForwardMapChanged) {
        this.isInverseMapChanged = isInverseMapChanged;
        this.isForwardMapChanged = isForwardMapChanged;
    }

    public boolean isInverseMapChanged() {
        return isInverseMapChanged;
    }

    public boolean isForwardMapChanged() {
        return isForwardMapChanged;
    }
}
