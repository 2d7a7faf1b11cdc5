package com.ibm.team.filesystem.client.operations;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.List;

/**
 * Update report that is used to indicate what happened for each workspace
 *
 */
public interface IWorkspaceUpdateReport {

	/**
	 * Lists the workspaces the report covers; the other methods are queried per connection from
	 * this set.
	 */
	public Collection<IWorkspaceConnection> getConnections();
	
	public List<IComponentHandle> getAffectedComponents(IWorkspaceConnection conn);
	
	/**
	 * True when the component was taken out of that workspace rather than updated.
	 */
	public boolean isRemovedComponent(IWorkspaceConnection conn, IComponentHandle comp);
	
	/**
	 * Returns a list of accepted {@link IChangeSetHandle} for the {@link IComponentHandle} given
	 * @param conn
	 * @param comp
	 */
	public List<IChangeSetHandle> getAcceptedChanges(IWorkspaceConnection conn, IComponentHandle comp);

	/**
	 * Returns a list of {@link IBaselineHandle} for the {@link IComponentHandle} given
	 * @param conn
	 * @param comp
	 */
	public List<IBaselineHandle> getBaselines(IWorkspaceConnection conn, IComponentHandle comp);

}
