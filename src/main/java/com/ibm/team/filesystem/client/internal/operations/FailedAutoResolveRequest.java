package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.IFailedAutoResolveRequest;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/**
 * A conflict whose content could not be merged automatically, reported to the dilemma handler.
 * The reason is the code of the merge status (1001: no merger for the content type, 1002: content
 * type unknown). The handler may ask for a retry with a default content type; the resolve state
 * is what the retry continues from (the local resolve state or the remote resolver).
 */
public class FailedAutoResolveRequest implements IFailedAutoResolveRequest {

	/**
	 * The auto-resolve request this failure belongs to.
	 */
	private final AutoResolveOperation.AutoResolveRequest request;
	private final int reason;
	private final IShareable shareable;
	private final IRelativeLocation conflictPath;
	private final IComponentHandle component;
	private final IVersionableHandle versionable;
	private final boolean mergerUndetermined;
	private final Object resolveState;
	/**
	 * The dilemma handler writes these two fields and the operation reads them. The defaults,
	 * false and null, mean no retry and no default content type.
	 */
	private boolean retryMerge;
	private String contentType;

	public FailedAutoResolveRequest(AutoResolveOperation.AutoResolveRequest request, int reason, IShareable shareable,
			IRelativeLocation conflictPath, IComponentHandle component, IVersionableHandle versionable, boolean mergerUndetermined,
			Object resolveState) {
		this.request = request;
		this.reason = reason;
		this.shareable = shareable;
		this.conflictPath = conflictPath;
		this.component = component;
		this.versionable = versionable;
		this.mergerUndetermined = mergerUndetermined;
		this.resolveState = resolveState;
	}

	public AutoResolveOperation.AutoResolveRequest getRequest() {
		return request;
	}

	public int getReason() {
		return reason;
	}

	/**
	 * Handed back unchanged; callers must cast it to whichever of the two kinds it holds.
	 */
	public Object getResolveState() {
		return resolveState;
	}

	@Override
	public IComponentHandle getComponent() {
		return component;
	}

	@Override
	public IRelativeLocation getConflictPath() {
		return conflictPath;
	}

	@Override
	public IVersionableHandle getConflictedVersionable() {
		return versionable;
	}

	@Override
	public IShareable getConflictedShareable() {
		return shareable;
	}

	@Override
	public boolean isStreamMergerUndetermined() {
		return mergerUndetermined;
	}

	@Override
	public void setRetryMerge(boolean retryMerge) {
		this.retryMerge = retryMerge;
	}

	public boolean isRetryMerge() {
		return retryMerge;
	}

	@Override
	public void defaultContentTypeMerger(String contentTypeMerger) {
		// Recorded as given, null included; this does not change the retry flag.
		this.contentType = contentTypeMerger;
	}

	@Override
	public String getDefaultContentTypeMerger() {
		return contentType;
	}
}
