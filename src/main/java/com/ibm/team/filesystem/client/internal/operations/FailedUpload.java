/*
 * Holds a shareable whose upload failed, together with whether it was uploaded in a share context.
 * Two mutable flags, both false at construction, tell a retry whether to force consistent line
 * delimiters or to skip this entry.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.IFailedUpload;

public class FailedUpload implements IFailedUpload {

    /**
     * Set by callers through setIgnoreOnRetry; starts false so a retry includes the entry by
     * default.
     */
    private boolean ignoreOnRetry;
	private IShareable shareable;
    /**
     * Fixed at construction and only readable afterwards.
     */
    private boolean shareContext;
    private boolean forceConsistentDelimiters;
	
	public FailedUpload(IShareable shareable, boolean shareContext) {
		this.shareable = shareable;
		this.shareContext = shareContext;
        this.forceConsistentDelimiters = false;
        this.ignoreOnRetry = false;
	}

	public IShareable getShareable() {
		return shareable;
	}

    public boolean isForceConsistentDelimiters() {
        return forceConsistentDelimiters;
    }

    public void setForceConsistentDelimiters(boolean force) {
        this.forceConsistentDelimiters = force;
    }
    
    public void setIgnoreOnRetry(boolean ignore) {
        this.ignoreOnRetry = ignore;
    }
    
    public boolean isIgnoreOnRetry() {
        return ignoreOnRetry;
    }

    public boolean isShareContext() {
        return shareContext;
    }
}
