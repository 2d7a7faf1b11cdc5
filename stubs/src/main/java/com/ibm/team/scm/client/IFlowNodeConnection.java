// Stand-in for the source-control client library: a connection to something changes flow to and from (workspace or stream).
package com.ibm.team.scm.client;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

public interface IFlowNodeConnection extends IConnection {
	List<IComponentHandle> getComponents() throws ItemNotFoundException;

	IFlowTable getFlowTable();

	/** Sets the flow table (a working copy got from {@link #getFlowTable()}). */
	void setFlowTable(IFlowTable flowTable, IProgressMonitor monitor) throws TeamRepositoryException;

	IComponentOpFactory componentOpFactory();

	/** Adds, replaces and removes components as the ops say. */
	IUpdateReport applyComponentOperations(List<? extends IComponentOp> ops, IProgressMonitor monitor) throws TeamRepositoryException;

	/** @param ignoreActiveChangeSets true to drop the active change sets of replaced or removed components */
	IUpdateReport applyComponentOperations(List<? extends IComponentOp> ops, boolean ignoreActiveChangeSets, IProgressMonitor monitor) throws TeamRepositoryException;

	/** A change of the components of a flow node. */
	public interface IComponentOp {
		IComponentHandle getComponent();
	}

	public interface IComponentAdditionOp extends IComponentOp {
		/** @return where the component's configuration is taken from, or null to add it empty */
		IConnection getSeedConnection();
	}

	public interface IComponentReplacementOp extends IComponentOp {
		/** @return where the component's new configuration is taken from */
		IConnection getSeedConnection();
	}

	public interface IComponentDeletionOp extends IComponentOp {
	}

	public interface IComponentOpFactory {
		/** @param ignoreHistory true to take the seed's configuration without relating histories */
		IComponentAdditionOp addComponent(IComponentHandle component, boolean ignoreHistory);

		IComponentAdditionOp addComponent(IComponentHandle component, IConnection seed, boolean ignoreHistory);

		IComponentAdditionOp addComponent(IComponentHandle component, IBaselineConnection seed, IWorkspaceHandle source, boolean ignoreHistory);

		IComponentAdditionOp addComponent(IComponentHandle component, IHistoryReference seed, boolean ignoreHistory);

		IComponentReplacementOp replaceComponent(IComponentHandle component, IConnection seed, boolean ignoreHistory);

		IComponentReplacementOp replaceComponent(IComponentHandle component, IBaselineConnection seed, IWorkspaceHandle source, boolean ignoreHistory);

		IComponentReplacementOp replaceComponent(IComponentHandle component, IHistoryReference seed, boolean ignoreHistory);

		IComponentDeletionOp removeComponent(IComponentHandle component, boolean ignoreActiveChangeSets);
	}
}
