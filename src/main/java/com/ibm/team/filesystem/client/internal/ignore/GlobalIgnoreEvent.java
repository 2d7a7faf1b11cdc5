/*
 * Describes an ignore change that applies across a whole subtree: the single root becomes the
 * inherited roots list, and isEffectiveBelow accepts any container whose local path starts with a
 * root's path.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class GlobalIgnoreEvent extends IgnoreEvent {

    public GlobalIgnoreEvent(IIgnoreManager source, IShareable file,
            IShareable root, String key, List<Object> comments,
            Collection<? extends IIgnoreProvider.IIgnoreRule> rules) {
        super(source, file, Collections.singletonList(root), key, comments, rules);
        // Runs after the super call, which has already stored root in the singleton roots list.
        Assert.isNotNull(root);
    }

    @Override
    public boolean isEffectiveBelow(IShareable container) {
        IRelativeLocation dstPath = container.getLocalPath();
        // Effective for anything located under one of the roots
        for (IShareable root : roots) {
            if (root.getLocalPath().isPrefixOf(dstPath))
                return true;
        }
        return false;
    }
}
