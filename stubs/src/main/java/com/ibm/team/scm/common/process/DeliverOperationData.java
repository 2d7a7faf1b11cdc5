// Stand-in for the source-control common library: what a deliver hands to the advisors checking it.
package com.ibm.team.scm.common.process;

import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

public class DeliverOperationData {
	private final IWorkspace sourceWorkspace;
	private final List<IChangeSetHandle> changeSetHandles;

	public DeliverOperationData(IWorkspace sourceWorkspace, List<IChangeSetHandle> changeSetHandles) {
		this.sourceWorkspace = sourceWorkspace;
		this.changeSetHandles = changeSetHandles;
	}

	/** @return the workspace delivering */
	public IWorkspace getSourceWorkspace() {
		return sourceWorkspace;
	}

	/** @return the change sets delivered */
	public List<IChangeSetHandle> getChangeSetHandles() {
		return changeSetHandles;
	}
}
