/*
 * Ties a deferred download to a sandbox and a path relative to it, so the shareable used for
 * conversion and timestamps is found by looking up that path as a file in the sandbox. It also
 * records whether the update belongs to a share and whether its content update was blocked;
 * callers set both values and this class only reads them back.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;

import java.util.Date;

/**
 * Deferred update information for file areas.
 *
 */
public class DeferredUpdateInformation extends DeferredInformation{

    private ISandbox sandbox;
    private IRelativeLocation path;
    private boolean isShare;
    private boolean contentBlocked;

    public DeferredUpdateInformation(ISandbox sandbox, IRelativeLocation path, FileAreaUpdate update,
            boolean isShare, Date atTimestamp, boolean preserverFileTimestamp){
        super(update, atTimestamp, preserverFileTimestamp);
        this.sandbox = sandbox;
        this.path = path;
        this.isShare = isShare;
    }

    public ISandbox getSandbox(){
        return sandbox;
    }

    public IRelativeLocation getPath(){
        return path;
    }

    public boolean isShare(){
        return isShare;
    }

    @Override
    public IShareable getShareable(){
        // Looked up on each call rather than cached, so the result reflects the sandbox at the
        // time of the call.
        return sandbox.findShareable(path, ResourceType.FILE);
    }

    public void setContentUpdateBlocked(boolean contentBlocked) {
        this.contentBlocked = contentBlocked;

    }

    /**
     * Has contents of this update been blocked
     */
    public boolean contentUpdateBlocked() {
        return contentBlocked;
    }

}
