/*
 * Visitor callback given an InverseFileItemInfo and a progress monitor.
 */
package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRemoteVisitor {
    public boolean visit(InverseFileItemInfo itemInfo, IProgressMonitor monitor);
}
