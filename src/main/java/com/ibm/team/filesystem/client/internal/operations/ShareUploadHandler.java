/*
 * Upload handler whose additional file information comes from values the caller sets on it. Each
 * setter feeds the base class's initial value. The line delimiter and properties setters also fill
 * the single AdditionalFileInfo created in the constructor, and getAdditionalFileInfo returns that
 * object on every call.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Map;

public class ShareUploadHandler extends UploadHandler {
    private UploadHandler.AdditionalFileInfo info;

    public ShareUploadHandler(IShareable shareable, IWorkspaceConnection workspace, IComponentHandle component, IVersionableHandle versionable, boolean atomicCommitRequired,
            CheckinUploadData uploadData, CancellationMonitor cMon) throws FileSystemException {
        super(shareable, workspace, component, versionable, atomicCommitRequired, uploadData, cMon);
        info = new AdditionalFileInfo();
    }

    @Override
    protected AdditionalFileInfo getAdditionalFileInfo(CancellationMonitor mon) throws FileSystemException {
        // The monitor is not consulted; the same instance is returned each time, carrying whatever
        // the setters have stored so far.
        return info;
    }

    public void setLineDelimiter(FileLineDelimiter lineDelimiter) {
        setInitialLineDelimiter(lineDelimiter);
        info.specifiedLineDelimiter = lineDelimiter;
    }

    public void setContentType(String contentType) {
        // Content type reaches only the base class; the info object returned by
        // getAdditionalFileInfo does not receive it.
        setInitialContentType(contentType);
    }

    public void setProperties(Map<String, String> properties) {
        setInitialProperties(properties);
        info.properties = properties;
    }
}
