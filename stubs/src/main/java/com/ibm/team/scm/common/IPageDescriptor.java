// Stand-in for the source-control common library: which page of a component's accept queue to fetch.
package com.ibm.team.scm.common;

import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;

public interface IPageDescriptor {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IPageDescriptor initialize(IWorkspaceHandle workspace, IComponentHandle component, long startIndex, int maxPageSize) {
			return new PageDescriptorImpl(workspace, component, startIndex, maxPageSize);
		}
	}

	IWorkspaceHandle getWorkspace();

	IComponentHandle getComponent();

	long getStartIndex();

	int getMaxPageSize();

	/** @return the size of the whole queue */
	int getTotalSize();

	/** @return the time of the queue the page was taken from */
	long getSyncTime();
}
