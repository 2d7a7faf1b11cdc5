// Stand-in for the source-control common library: which page of a component's accept queue to fetch.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class PageDescriptorImpl implements IPageDescriptor {
	private final IWorkspaceHandle workspace;
	private final IComponentHandle component;
	private final long startIndex;
	private final int maxPageSize;
	private int totalSize;
	private long syncTime;

	public PageDescriptorImpl(IWorkspaceHandle workspace, IComponentHandle component, long startIndex, int maxPageSize) {
		this.workspace = workspace;
		this.component = component;
		this.startIndex = startIndex;
		this.maxPageSize = maxPageSize;
	}

	public IWorkspaceHandle getWorkspace() {
		return workspace;
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public long getStartIndex() {
		return startIndex;
	}

	public int getMaxPageSize() {
		return maxPageSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}
}
