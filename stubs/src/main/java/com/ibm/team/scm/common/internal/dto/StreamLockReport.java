// Stand-in for the source-control common library: the locks held in one stream, component by component.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;

public class StreamLockReport implements IStreamLockReport {
	private final IWorkspaceHandle stream;
	private final List<IComponentLockReport> componentLocks;

	public StreamLockReport(IWorkspaceHandle stream, List<IComponentLockReport> componentLocks) {
		this.stream = stream;
		this.componentLocks = componentLocks;
	}

	public IWorkspaceHandle getStream() {
		return stream;
	}

	public List<IComponentLockReport> getComponentLocks() {
		return componentLocks;
	}
}
