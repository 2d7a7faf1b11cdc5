package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Callback for walking file storage resources, with progress reported through the given monitor.
 */
public interface IFileStorageVisitor {
    /**
     * Return true to continue, false to stop walking the subtree.
     *
     * @param resource
     * @param monitor
     *
     * @return true to continue, false to stop walking the subtree
     */
    public boolean visit(IFileStorage resource, IProgressMonitor monitor);
}
