/*
 * Collects what a workspace update did: outgoing change sets, incoming baselines and component
 * operations, each recorded against a workspace connection. getReport then returns the gathered
 * information as a single workspace update report.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateReport;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceUpdateReporter {
    void recordChangeSets(IWorkspaceConnection workspace, List<IChangeSetHandle> outgoingChangeSets, IProgressMonitor monitor);
    void recordBaselines(IWorkspaceConnection workspace, List<IBaselineHandle> incomingBaselines, IProgressMonitor monitor);
    void recordComponentOps(IWorkspaceConnection workspace, List<IFlowNodeConnection.IComponentOp> componentOps);
    IWorkspaceUpdateReport getReport();
}
