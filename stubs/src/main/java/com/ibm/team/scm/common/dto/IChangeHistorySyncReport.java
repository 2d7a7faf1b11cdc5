// Stand-in for the source-control common library: how the histories of two workspaces differ, component by component.
package com.ibm.team.scm.common.dto;

import java.util.List;
import java.util.Map;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface IChangeHistorySyncReport {
	/** @return the components of the local workspace */
	List<IComponentHandle> localComponents();

	/** @return the components of the remote workspace */
	List<IComponentHandle> remoteComponents();

	/** @return the baseline each local component is based on */
	Map<IComponentHandle, IBaselineHandle> localBases();

	/** @return the baseline each remote component is based on */
	Map<IComponentHandle, IBaselineHandle> remoteBases();

	IBaselineHandle commonBaseline(IComponentHandle component);

	List<IBaselineHandle> incomingBaselines(IComponentHandle component);

	List<IBaselineHandle> outgoingBaselines(IComponentHandle component);

	/** @return the incoming change sets of all components */
	List<IChangeSetHandle> incomingChangeSets();

	List<IChangeSetHandle> incomingChangeSets(IComponentHandle component);

	/** @return the incoming change sets not in the remote basis */
	List<IChangeSetHandle> incomingChangeSetsAfterBasis(IComponentHandle component);

	/** @return the outgoing change sets of all components */
	List<IChangeSetHandle> outgoingChangeSets();

	List<IChangeSetHandle> outgoingChangeSets(IComponentHandle component);

	/** @return the outgoing change sets not in the local basis */
	List<IChangeSetHandle> outgoingChangeSetsAfterBasis(IComponentHandle component);

	/** @return the local components the remote workspace has replaced */
	List<IComponentHandle> getIncomingReplacedComponents();

	/** @return the remote components the local workspace has replaced */
	List<IComponentHandle> getOutgoingReplacedComponents();

	/** @return the flags the workspaces were compared with; 1 makes changes count from the remote basis */
	int getFlags();

	/** @return the repository of the remote workspace, or null when it is the same one */
	IRepositoryDescriptor getRemoteRepositoryInfo();
}
