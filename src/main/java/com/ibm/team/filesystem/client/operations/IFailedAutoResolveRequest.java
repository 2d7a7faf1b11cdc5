/*
 * Exposes a conflicted item by component, relative path, versionable handle and local shareable,
 * and accepts a caller's retry and merger choices.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IFailedAutoResolveRequest {
	public IComponentHandle getComponent();

	public IRelativeLocation getConflictPath();

	public IVersionableHandle getConflictedVersionable();

	public IShareable getConflictedShareable();

    public boolean isStreamMergerUndetermined();
    
	public void setRetryMerge(boolean retryMerge);
	
	/**
	 * Setter without the set prefix, paired by name with getDefaultContentTypeMerger below.
	 */
	public void defaultContentTypeMerger(String contentTypeMerger);

	public String getDefaultContentTypeMerger();
}
