// Stand-in for the source-control common library: the times of a component's state in a workspace.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;

public interface IComponentStateSummary {
	IComponentHandle getComponent();

	ISyncTime getConfigurationTime();

	long getWorkspaceComponentState();

	ISyncTime getCurrentPortTime();

	ISyncTime getPendingPortsListTime();
}
