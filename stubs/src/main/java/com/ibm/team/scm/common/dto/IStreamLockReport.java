// Stand-in for the source-control common library: the locks held in one stream, component by component.
package com.ibm.team.scm.common.dto;

import java.util.List;

import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.StreamLockReport;

public interface IStreamLockReport {
	Factory FACTORY = new Factory();

	final class Factory {
		Factory() {
		}

		public IStreamLockReport createInstance(IWorkspaceHandle stream, List<IComponentLockReport> componentLocks) {
			return new StreamLockReport(stream, componentLocks);
		}
	}

	IWorkspaceHandle getStream();

	List<IComponentLockReport> getComponentLocks();
}
