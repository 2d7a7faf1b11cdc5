// Stand-in for the source-control common library: the state a component had in a workspace, as a point in history.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class WorkspaceComponentState implements IHistoryReference {
	private IWorkspaceHandle workspace;
	private IComponentHandle component;
	private long state;

	public IWorkspaceHandle getWorkspace() {
		return workspace;
	}

	public void setWorkspace(IWorkspaceHandle workspace) {
		this.workspace = workspace;
	}

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	/** @return the number of the state, counting the component's changes in the workspace */
	public long getState() {
		return state;
	}

	public void setState(long state) {
		this.state = state;
	}
}
