package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.common.IComponentHandle;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Visits shareables together with the component they belong to.
 */
public interface IShareableVisitor {
    /**
     * Return true to continue, false to stop walking the subtree.
     *
     * @param shareable
     * @param monitor
     *
     * @return true to continue, false to stop walking the subtree
     */
    public boolean visit(IShareable shareable, IProgressMonitor monitor);

    /**
     * The component whose shareables this visitor is applied to.
     */
    IComponentHandle getComponent();
}
