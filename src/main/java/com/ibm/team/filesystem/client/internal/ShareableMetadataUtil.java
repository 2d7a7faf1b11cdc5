/*
 * Reads a shareable's recorded file item info and returns only its content type and line
 * delimiter, paired in an immutable holder whose fields are set once in the constructor.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import org.eclipse.core.runtime.IProgressMonitor;

public final class ShareableMetadataUtil
{
    public final static class MetadataAbstraction
    {
        private final String mimeType;
        private final FileLineDelimiter lineDelimiter;

        public String getMimeType()
        {
            return mimeType;
        }

        public FileLineDelimiter getLineDelimiter()
        {
            return lineDelimiter;
        }

        public MetadataAbstraction(String mimeType, FileLineDelimiter lineDelimiter)
        {
            this.mimeType = mimeType;
            this.lineDelimiter = lineDelimiter;
        }
    }

    /**
     * The argument must actually be a Shareable, or the cast throws ClassCastException. When no
     * file item info exists, the method returns null rather than a holder of nulls, so callers
     * must check.
     */
    public static MetadataAbstraction getMetadataFor(IShareable shareable, IProgressMonitor monitor)
    throws FileSystemException
    {
        FileItemInfo info = ((Shareable)shareable).getFileItemInfo(monitor);
        if (info == null)
        {
            return null;
        }
        return new MetadataAbstraction(info.getContentType(), info.getLineDelimiter());
    }
}
