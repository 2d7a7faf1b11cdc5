/*
 * Visitor callback given a relative path, its FileItemInfo and a progress monitor, returning a
 * boolean.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IRelativeLocation;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IVisitor {
    boolean visit(IRelativeLocation path, FileItemInfo itemInfo, IProgressMonitor monitor);
}
