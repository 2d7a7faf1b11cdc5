/*
 * Stands in for an update reporter when nothing is to be recorded. Every record call ignores its
 * arguments and monitor, and getReport returns null, so callers must check for null before using a
 * report.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The reporter used when no update report was asked for: it records nothing and has no report.
 */
public class NullWorkspaceUpdateReporter implements IWorkspaceUpdateReporter {

	@Override
	public void recordChangeSets(IWorkspaceConnection workspace, List<IChangeSetHandle> outgoingChangeSets, IProgressMonitor monitor) {
	}

	@Override
	public void recordBaselines(IWorkspaceConnection workspace, List<IBaselineHandle> incomingBaselines, IProgressMonitor monitor) {
	}

	@Override
	public void recordComponentOps(IWorkspaceConnection workspace, List<IFlowNodeConnection.IComponentOp> componentOps) {
	}

	@Override
	public IWorkspaceUpdateReport getReport() {
		// Callers receive null here, not an empty report object.
		return null;
	}
}
