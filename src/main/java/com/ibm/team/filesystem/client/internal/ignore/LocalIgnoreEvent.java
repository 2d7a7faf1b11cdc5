/*
 * Describes an ignore change whose rules reach only the immediate children of one container, which
 * becomes the single inherited root; getRoots returns the inherited changed collection instead of
 * roots when it is set.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LocalIgnoreEvent extends IgnoreEvent {

    public LocalIgnoreEvent(IIgnoreManager source, IShareable file,
            IShareable container, String key, List<Object> comments,
            Collection<? extends IIgnoreProvider.IIgnoreRule> rules) {
        super(source, file, Collections.singletonList(container), key, comments, rules);
    }

    @Override
    public boolean isEffectiveBelow(IShareable container) {
        // With root a/b, container a/b/c has parent a/b and matches, while a/b/c/d has parent
        // a/b/c and does not.
        IRelativeLocation dstPath = container.getLocalPath().getParent();
        // Only effective for direct children of one of the roots
        for (IShareable root : roots) {
            if (root.getLocalPath().equals(dstPath))
                return true;
        }
        return false;
    }

    @Override
    public Collection<IShareable> getRoots() {
        return changed == null ? roots : changed;
    }
}
