package com.ibm.team.filesystem.client.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This is a visitor that simply maps the input path to the itemId in the FileItemInfo. We will
 * append the item to an output StringBuffer and continue visiting.
 * 
 * @see IVisitor
 * @see IPath
 * @see IProgressMonitor
 */
class PathInfoAppender implements IVisitor {

    final SharingMetadata2 sharingMetadata;
    private final StringBuffer result;

    PathInfoAppender(SharingMetadata2 __sharingMetadata, StringBuffer result) {
        sharingMetadata = __sharingMetadata;
        this.result = result;
    }

    /**
     * Writes one line per entry, such as "a/b -> id", and returns true so the walk visits every
     * entry.
     */
    public boolean visit(IPath entryPath, FileItemInfo item, IProgressMonitor monitor) {
        result.append(entryPath.toString());
        result.append(" -> ");
        result.append(item.getVersionableHandle().getItemId());
        result.append('\n');
        return true;
    }

}
