// Stand-in for the source-control common library: the times of a component's state in a workspace.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;

public class ComponentStateSummary implements IComponentStateSummary {
	private IComponentHandle component;
	private long configurationState;
	private long changeHistoryState;
	private long workspaceComponentState;
	private long currentPortState;
	private long pendingPortsListState;

	public IComponentHandle getComponent() {
		return component;
	}

	public void setComponent(IComponentHandle component) {
		this.component = component;
	}

	public ISyncTime getConfigurationTime() {
		return new SyncTime(configurationState);
	}

	public void setConfigurationState(long configurationState) {
		this.configurationState = configurationState;
	}

	public long getChangeHistoryState() {
		return changeHistoryState;
	}

	public void setChangeHistoryState(long changeHistoryState) {
		this.changeHistoryState = changeHistoryState;
	}

	public long getWorkspaceComponentState() {
		return workspaceComponentState;
	}

	public void setWorkspaceComponentState(long workspaceComponentState) {
		this.workspaceComponentState = workspaceComponentState;
	}

	public ISyncTime getCurrentPortTime() {
		return new SyncTime(currentPortState);
	}

	public ISyncTime getPendingPortsListTime() {
		return new SyncTime(pendingPortsListState);
	}
}
