// Stand-in for the source-control client library: runs workspace operations together with a precondition run first.
package com.ibm.team.scm.client.internal.isv;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentLockReport;

public interface IWorkspaceOperationRunner {
	/**
	 * Runs the precondition, then delivers the baselines and change sets to the target.
	 *
	 * @return the locks the caller holds in the target on what was delivered
	 */
	List<IComponentLockReport> runDeliverWithPrecondition(IWorkspaceOperationRunnable precondition, IWorkspaceConnection target, IChangeHistorySyncReport report, List<? extends IBaselineHandle> baselines, List<? extends IChangeSetHandle> changeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	public interface IWorkspaceOperationRunnable {
		void run(IProgressMonitor monitor) throws TeamRepositoryException;
	}
}
